package com.obtevio.cadrebible.b.parallel;

import com.obtevio.cadrebible.widget.DragListener;

/**
 * Lets only checked books be dragged in the list.
 */
class BookDragListener implements DragListener {
	
final ParallelPanel panel;
	
	BookDragListener(ParallelPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onDragMove(int from, int to) {
		// nothing to do
	}

	/*
	 * Only books that are shown in parallel can be dragged.
	 */
	@Override
	public boolean canDrag(int position) {
		return panel.isParallel(panel.books[position].getId());
	}
	
}
