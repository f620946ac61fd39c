/*
 * Stand-in for the com.blahti.drag drag-and-drop library's absolute layout params (obfuscated
 * name g), written for this project (the library is not served). Only the members the project
 * uses are here.
 */
package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Layout params of a DragLayer child: its width and height plus the position of its top left
 * corner, a = x and b = y, in pixels of the layer.
 */
public class g extends ViewGroup.LayoutParams {

	public int a;

	public int b;

	public g(int width, int height, int x, int y) {
		super(width, height);
		this.a = x;
		this.b = y;
	}

	/** From a layout file: width and height as given, position 0,0. */
	public g(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public g(ViewGroup.LayoutParams source) {
		super(source);
	}
}
