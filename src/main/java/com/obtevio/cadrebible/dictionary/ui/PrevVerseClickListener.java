/*
 * Back button of the number toolbar: passes the toolbar's style to onChapterSelected when a
 * listener is set.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;

class PrevVerseClickListener implements View.OnClickListener {
	final DictionaryToolbar toolbar;
	
	PrevVerseClickListener(DictionaryToolbar bar) {
		this.toolbar = bar;
	}
	
	@Override
	public void onClick(View src) {
		if (this.toolbar.listener != null) {
			this.toolbar.listener.onChapterSelected(this.toolbar.style);
		}
	}
}
