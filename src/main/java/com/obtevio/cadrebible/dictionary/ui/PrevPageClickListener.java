/*
 * Moves the panel back one result page and reloads the list; on page 1 the tap does nothing.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;

class PrevPageClickListener implements View.OnClickListener {
	final DictionaryListPanel panel;
	
	PrevPageClickListener(DictionaryListPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		if (this.panel.page > 1) {
			this.panel.page--;
			((EntryListAdapter)this.panel.resultList.getAdapter()).refresh();
		}
	}
}
