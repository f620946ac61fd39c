/*
 * from is the row where the drag began and to is the last row hovered; the call happens only when
 * they differ.
 */
package com.obtevio.cadrebible.widget;

/**
 * Told by a TouchInterceptor that a dragged row was dropped at a new position.
 */
public interface DropListener {
	void moveBook(int from, int to);
}
