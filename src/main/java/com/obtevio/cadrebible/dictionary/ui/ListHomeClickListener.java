/*
 * Sends the list panel's home tap to the ChapterListener's onNavigate when a listener is set.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;

class ListHomeClickListener implements View.OnClickListener {
	final DictionaryListPanel panel;
	
	ListHomeClickListener(DictionaryListPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View src) {
		if (this.panel.listener != null) {
			this.panel.listener.onNavigate();
		}
	}
}
