/*
 * Lists the book names of division 1 in order, so list position N holds book N+1, and colours each
 * row with the panel's text colour.
 */
package com.obtevio.cadrebible.reference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class BookListAdapter extends ArrayAdapter<String> {
	final PickerPanel panel;

	BookListAdapter(PickerPanel panel) {
		super(panel.context, android.R.layout.simple_list_item_1);
		this.panel = panel;
		int count = this.panel.bible.getBookCount(1);
		// Book indices are 1-based, from 1 up to the division's book count.
		for (int ix=1; ix<=count; ix++) add(this.panel.bible.getBookName(1, ix));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		try {
			view = (TextView)super.getView(position, convertView, parent);
			view.setTextColor(panel.textColor);
		}
		catch (Exception ex) {
			// Any failure while building or casting the row view yields null instead.
			view = null;
		}
		return view;
	}
}
