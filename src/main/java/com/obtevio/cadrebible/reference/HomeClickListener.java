/*
 * Forwards a home-button click to the panel's callback as onNavigate; nothing happens when no
 * callback is set.
 */
package com.obtevio.cadrebible.reference;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
	final PickerPanel panel;
	
	HomeClickListener(PickerPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		if (panel.callback != null) panel.callback.onNavigate();
	}
}
