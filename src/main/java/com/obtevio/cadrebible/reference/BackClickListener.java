/*
 * Forwards a back-button click to the panel's callback as onChapterSelected with the panel's mode;
 * nothing happens when no callback is set.
 */
package com.obtevio.cadrebible.reference;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final PickerPanel panel;
	
	BackClickListener(PickerPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		if (panel.callback != null) panel.callback.onChapterSelected(panel.mode);
	}
}
