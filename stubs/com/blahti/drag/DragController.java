/*
 * Stand-in for the com.blahti.drag drag-and-drop library's drag controller,
 * written for this project (the library is not served). Only the members the project calls
 * are here, plus the touch handling its DragLayer needs to move the dragged view.
 */
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Moves one view inside a DragLayer while a finger drags it. startDrag(view, source, info, action)
 * starts a drag, the layer passes the touch events on, and the listener set with setListener(listener) is
 * told at the start and the end of each drag.
 */
public class DragController {

	/** The only drag action: the view itself moves. */
	public static final int DRAG_ACTION_MOVE = 0;

	private DragControllerListener listener;

	private DragLayer layer;

	private View dragView;

	private boolean dragging = false;

	private float lastX;

	private float lastY;

	public DragController(Context context) {
		// This stand-in needs nothing from the context.
	}

	/** Sets the listener told when a drag starts and ends. */
	public void setListener(DragControllerListener listener) {
		this.listener = listener;
	}

	/** Sets the layer whose children are dragged and whose touch events drive the drag. */
	public void setDragLayer(DragLayer layer) {
		this.layer = layer;
	}

	/** Starts dragging v, a child of the layer; the move follows the touch that is under way. */
	public void startDrag(View v, DragSource source, Object info, int action) {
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
			this.listener.onDragStart(source, info, action);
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
				DragLayoutParams lp = (DragLayoutParams) this.dragView.getLayoutParams();
				lp.x += (int) (ev.getX() - this.lastX);
				lp.y += (int) (ev.getY() - this.lastY);
				this.lastX = ev.getX();
				this.lastY = ev.getY();
				this.dragView.setLayoutParams(lp);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.dragging = false;
				this.dragView = null;
				if (this.listener != null) {
					this.listener.onDragEnd();
				}
				break;
		}
		return true;
	}
}
