/*
 * Close button handler that calls the navigator's onListChanged, or does nothing when the panel
 * has no navigator.
 */
package com.obtevio.cadrebible.browser;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final HistoryPanel owner;

	CloseClickListener(HistoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (this.owner.navigator != null) {
			this.owner.navigator.onListChanged();
		}
	}
}
