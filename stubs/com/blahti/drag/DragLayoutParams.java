/*
 * Stand-in for the com.blahti.drag drag-and-drop library's absolute layout params,
 * written for this project (the library is not served). Only the members the project
 * uses are here.
 */
package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Layout params of a DragLayer child: its width and height plus the position of its top left
 * corner, x and y, in pixels of the layer.
 */
public class DragLayoutParams extends ViewGroup.LayoutParams {

	public int x;

	public int y;

	public DragLayoutParams(int width, int height, int x, int y) {
		super(width, height);
		this.x = x;
		this.y = y;
	}

	/** From a layout file: width and height as given, position 0,0. */
	public DragLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
}
