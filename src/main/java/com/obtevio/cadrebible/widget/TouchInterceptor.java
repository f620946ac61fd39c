/*
 * onInterceptTouchEvent only arms a candidate row on touch down, and it takes over the gesture
 * once the finger moves past the touch slop. onTouchEvent then follows the rows hovered and
 * settles the release. startPosition, dragPosition, downY and dragging carry the gesture between
 * the two methods and are reset on release or cancel. No drag is ever armed without a drop
 * listener.
 */
package com.obtevio.cadrebible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging. A press on the gravity side (a quarter of
 * the width, left or right) of a row that the drag listener allows starts a drag once the finger
 * moves; each row passed over is reported to the drag listener, and the release tells the drop
 * listener the old and new positions, or the remove listener when it falls outside the list.
 * Taps still reach the row's own views.
 */
public class TouchInterceptor extends ListView {

	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private int gravity = Gravity.LEFT;

	/**
	 * Movement in pixels below which a press still counts as a tap, scaled for the screen density.
	 */
	private final int touchSlop;
	/**
	 * Row where the current drag began, or INVALID_POSITION when no drag is armed.
	 */
	private int startPosition = INVALID_POSITION;
	/**
	 * Last row hovered, so each onDragMove reports one step from it.
	 */
	private int dragPosition = INVALID_POSITION;
	private float downY;
	private boolean dragging = false;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/**
	 * Sets the side of each row, Gravity.LEFT or Gravity.RIGHT, on which a press starts a drag.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startPosition = INVALID_POSITION;
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// With a width of 400, right gravity needs x above 300, otherwise x must be below 100.
			// Any value other than Gravity.RIGHT acts as left.
			boolean onGrabSide = gravity == Gravity.RIGHT ? ev.getX() > getWidth() * 3 / 4 : ev.getX() < getWidth() / 4;
			if (position != INVALID_POSITION && onGrabSide && dropListener != null
					&& (dragListener == null || dragListener.canDrag(position))) {
				startPosition = position;
				dragPosition = position;
				downY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only vertical distance counts. Returning true takes the rest of the gesture away
			// from the row's children.
			if (startPosition != INVALID_POSITION && Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A press on a row part that takes no touches comes here directly, so a drag can also
		// start here.
		if (!dragging && startPosition != INVALID_POSITION && ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getY() - downY) > touchSlop) {
			dragging = true;
		}
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Gaps between rows give INVALID_POSITION and are ignored, so the last hovered row is
			// kept.
			if (position != INVALID_POSITION && position != dragPosition) {
				if (dragListener != null) {
					dragListener.onDragMove(dragPosition, position);
				}
				dragPosition = position;
			}
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			// A release left or right of the view counts as a removal, whatever its vertical
			// position.
			if (ev.getX() < 0 || ev.getX() > getWidth()) {
				if (removeListener != null) {
					removeListener.onRemove(startPosition);
				}
			} else if (dragPosition != startPosition) {
				// dropListener was non-null when this drag was armed, since arming requires one.
				dropListener.moveBook(startPosition, dragPosition);
			}
			startPosition = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// A cancelled drag reports nothing to any listener.
			startPosition = INVALID_POSITION;
			break;
		}
		return true;
	}
}
