/*
 * Moves the panel to the next 100-entry page and reloads the list, but only when more entries
 * remain.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;

class NextPageClickListener implements View.OnClickListener {
	final DictionaryListPanel panel;
	
	NextPageClickListener(DictionaryListPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onClick(View v) {
		// Uses the same test as the next button's enabled state: 250 entries on page 3 gives 250 >
		// 300, so nothing happens.
		if (this.panel.totalPages > this.panel.page * 100) {
			this.panel.page++;
			((EntryListAdapter)this.panel.resultList.getAdapter()).refresh();
		}
	}
}
