/*
 * Passes a close-button click to the panel's listener as onWindowClosed, and does nothing when no
 * listener is set.
 */
package com.obtevio.cadrebible.b.parallel;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

	final ParallelPanel panel;

	CloseClickListener(ParallelPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		if (panel.listener != null) {
			panel.listener.onWindowClosed();
		}
	}
}
