/*
 * Handles the panel's browser button by calling onClear on the browser, and does nothing when the
 * panel has no browser.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class BrowserClickListener implements View.OnClickListener {
		
	final CategoryPanel panel;
	
	BrowserClickListener(CategoryPanel panel) {
		this.panel = panel;
	}
	@Override
	public void onClick(View v) {
		if (panel.browser != null) {
			panel.browser.onClear();
		}
	}
}
