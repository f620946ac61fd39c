/*
 * Passes an open-button click to the panel's listener as onPageChanged with the panel's current
 * mode, when a listener is set.
 */
package com.obtevio.cadrebible.b.parallel;

import android.view.View;

class OpenClickListener implements View.OnClickListener {
	
	final ParallelPanel panel;

	OpenClickListener(ParallelPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		if (panel.listener != null) {
			panel.listener.onPageChanged(panel.mode);
		}
	}
	
}
