/*
 * Sends the toolbar's home tap to the ChapterListener's onNavigate when a listener is set.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
	final DictionaryToolbar toolbar;
	
	HomeClickListener(DictionaryToolbar bar) {
		this.toolbar = bar;
	}
	
	@Override
	public void onClick(View src) {
		if (this.toolbar.listener != null) {
			this.toolbar.listener.onNavigate();
		}
	}
}
