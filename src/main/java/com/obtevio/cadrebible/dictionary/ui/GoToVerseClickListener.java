package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;

class GoToVerseClickListener implements View.OnClickListener {
	final DictionaryToolbar toolbar;
	
	GoToVerseClickListener(DictionaryToolbar bar) {
		this.toolbar = bar;
	}
	
	@Override
	public void onClick(View src) {
		if (this.toolbar.listener != null) {
			// An empty or non-numeric field makes Integer.valueOf throw NumberFormatException, and the
			// tap is ignored.
			int verse;
			try {
				verse = Integer.valueOf(this.toolbar.queryField.getText().toString()).intValue();
			} catch (NumberFormatException e) {
				return;
			}
			this.toolbar.reference.setVerse(verse);
			this.toolbar.listener.onPassageSelected(this.toolbar.reference, this.toolbar.style);
		}
	}
}
