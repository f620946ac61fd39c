/*
 * Back button of the list panel: passes the panel's style to onChapterSelected when a listener is
 * set.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;

class PrevEntryClickListener implements View.OnClickListener {
	final DictionaryListPanel panel;
	
	PrevEntryClickListener(DictionaryListPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void onClick(View src) {
		if (this.panel.listener != null) {
			this.panel.listener.onChapterSelected(this.panel.style);
		}
	}
}
