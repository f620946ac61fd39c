/*
 * Fills the list's remove callback for the parallel panel, and removal requests are ignored.
 */
package com.obtevio.cadrebible.b.parallel;

import com.obtevio.cadrebible.widget.RemoveListener;

class BookRemoveListener implements RemoveListener {

	final ParallelPanel panel;
	
	BookRemoveListener(ParallelPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onRemove(int which) {
		// no implementation
	}

}
