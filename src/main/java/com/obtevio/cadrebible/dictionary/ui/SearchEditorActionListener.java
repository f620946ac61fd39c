/*
 * Runs a new search from the search field's editor action by resetting the panel to page 1 and
 * refreshing the adapter.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.KeyEvent;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final DictionaryListPanel panel;
	
	SearchEditorActionListener(DictionaryListPanel panel) {
		this.panel = panel;
	}

	@Override
	public boolean onEditorAction(TextView view, int what, KeyEvent event) {
		this.panel.page = 1;
		((EntryListAdapter)this.panel.resultList.getAdapter()).refresh();
		// Returning false leaves the action unconsumed, so the default handling still runs after
		// the refresh.
		return false;
	}
}
