/*
 * which is the row where the drag began, not the last row hovered.
 */
package com.obtevio.cadrebible.widget;

/**
 * Told by a TouchInterceptor that a dragged row was dropped outside the list.
 */
public interface RemoveListener {
	void onRemove(int which);
}
