/*
 * Shows a long toast in the owning panel's context when a query returns no entries.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class ShowNoResultsRunnable implements Runnable {
	final EntryListAdapter adapter;
	
	ShowNoResultsRunnable(EntryListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		Toast.makeText(this.adapter.owner.context, R.string.dictionary_search_noresults, Toast.LENGTH_LONG).show();
	}
}
