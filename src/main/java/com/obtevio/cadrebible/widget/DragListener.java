/*
 * from is the row last hovered, not where the drag began, and canDrag is asked on touch down.
 */
package com.obtevio.cadrebible.widget;

/**
 * Told by a TouchInterceptor when a dragged row passes over another row, and asked whether a row
 * may be dragged at all.
 */
public interface DragListener {
	void onDragMove(int from, int to);

	boolean canDrag(int position);
}
