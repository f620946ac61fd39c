/*
 * Lists one page of up to 100 entry names matching the panel's query and updates the panel's page
 * buttons and totalPages. refresh runs once at construction and again whenever a listener changes
 * the page or query. Text colour comes from the theme once and is applied to every row view.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

class EntryListAdapter extends ArrayAdapter<String> implements Filterable {
	final DictionaryListPanel owner;
	private final int textColour;
	
	EntryListAdapter(DictionaryListPanel owner) {
		super(owner.context, android.R.layout.simple_list_item_1);
		this.owner = owner;
		SharedPreferences preferences = Utils.getPreferences();
		String themeName = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings(preferences.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));
		this.textColour = Utils.parseColour(settings, "TextColour", true);
		
		// Runs before the adapter is attached to the list, so the panel's widget fields must
		// already be set.
		this.refresh();
	}
	
	protected void refresh() {
		SqliteBibleDatabase db;
		QueryResult entries;
		
		db = (SqliteBibleDatabase)BookFactory.getInstance().getBookOfType(this.owner.reference.getBookId(), this.owner.reference.getType());
		this.clear();
		// Requests 100 names for the current page filtered by the query text; the page-button
		// checks below use the same 100.
		entries = db.listVerseNames(100, this.owner.page, this.owner.queryField.getText().toString());
		String[] words = entries.getWords();
		this.owner.totalPages = entries.getCount();
		this.owner.prevPageButton.setEnabled(this.owner.page > 1);
		// More entries exist beyond this page only when the total exceeds page * 100.
		this.owner.nextPageButton.setEnabled(this.owner.totalPages > this.owner.page * 100);
		for (String entr : words) {
			this.add(entr);
		}
		this.notifyDataSetChanged();
		this.owner.resultList.scrollTo(0, 0);
		if (this.owner.totalPages == 0) {
			// Posting the toast to the handler runs it after refresh returns rather than inside
			// it.
			this.owner.handler.post(new ShowNoResultsRunnable(this));
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		view = super.getView(position, convertView, parent);
		if (view instanceof TextView) {
			((TextView)view).setTextColor(this.textColour);
		}
		return view;
	}
	
}
