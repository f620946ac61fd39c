/*
 * Opens a tapped dictionary entry by resolving its displayed name back to a reference and sending
 * the first match to the panel's ChapterListener with the panel's style.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.View;
import android.widget.AdapterView;

import com.obtevio.cadrebible.book.BookFactory;

class EntryItemClickListener implements AdapterView.OnItemClickListener {
	final DictionaryListPanel panel;
	
	EntryItemClickListener(DictionaryListPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onItemClick(AdapterView<?> src, View view, int index, long id) {
		String verse;
		SqliteBibleDatabase db;
		DictionaryReference[] res;
		
		// Items are the entry-name strings added by EntryListAdapter, so the cast holds for this
		// list.
		verse = (String)src.getItemAtPosition(index);
		db = (SqliteBibleDatabase)BookFactory.getInstance().getBookOfType(this.panel.reference.getBookId(), this.panel.reference.getType());
		res = db.findVersesByName(verse);
		// If no entry matches the name or no listener is set, the tap does nothing.
		if (this.panel.listener != null && res != null && res.length > 0) {
			this.panel.listener.onPassageSelected(res[0], this.panel.style);
		}
	}
}
