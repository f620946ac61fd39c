/*
 * Stand-in for the com.blahti.drag drag-and-drop library's drag controller (obfuscated name
 * a_2), written for this project (the library is not served). Only the members the project calls
 * are here, plus the touch handling its DragLayer needs to move the dragged view.
 */
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Moves one view inside a DragLayer while a finger drags it. a(view, source, info, action)
 * starts a drag, the layer passes the touch events on, and the listener set with a(listener) is
 * told at the start and the end of each drag.
 */
public class a_2 {

	/** The only drag action: the view itself moves. */
	public static final int a = 0;

	private b_2 listener;

	private DragLayer layer;

	private View dragView;

	private boolean dragging = false;

	private float lastX;

	private float lastY;

	public a_2(Context context) {
		// This stand-in needs nothing from the context.
	}

	/** Sets the listener told when a drag starts and ends. */
	public void a(b_2 listener) {
		this.listener = listener;
	}

	/** Sets the layer whose children are dragged and whose touch events drive the drag. */
	public void a(DragLayer layer) {
		this.layer = layer;
	}

	/** Starts dragging v, a child of the layer; the move follows the touch that is under way. */
	public void a(View v, c source, Object info, int action) {
		this.dragView = v;
		this.dragging = true;
		if (this.layer != null) {
			ViewParent parent = this.layer.getParent();
			if (parent != null) {
				// The page under the layer must not scroll while a handle is dragged.
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		if (this.listener != null) {
			this.listener.a(source, info, action);
		}
	}

	/** The layer steals the gesture from the touched child once a drag has started. */
	boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			this.lastX = ev.getX();
			this.lastY = ev.getY();
		}
		return this.dragging;
	}

	/** Moves the dragged view by the finger's movement; lifting the finger ends the drag. */
	boolean onTouchEvent(MotionEvent ev) {
		if (!this.dragging) {
			return false;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.lastX = ev.getX();
				this.lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				g lp = (g) this.dragView.getLayoutParams();
				lp.a += (int) (ev.getX() - this.lastX);
				lp.b += (int) (ev.getY() - this.lastY);
				this.lastX = ev.getX();
				this.lastY = ev.getY();
				this.dragView.setLayoutParams(lp);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.dragging = false;
				this.dragView = null;
				if (this.listener != null) {
					this.listener.a();
				}
				break;
		}
		return true;
	}
}
