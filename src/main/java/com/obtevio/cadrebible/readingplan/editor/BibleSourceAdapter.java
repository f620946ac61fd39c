/*
 * Feeds a spinner with installed books in a fixed order: Bible texts first, skipping the one whose
 * id is "esvsb", then commentaries, then other works. The list is built once in the constructor
 * and is not refreshed while the adapter lives. Count, items and both row views are served by
 * position from that list, and indexOfName maps a displayed title back to its position.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BibleSourceAdapter extends ArrayAdapter {

	final ReadingPlanEditor dialog;
	/**
	 * Positions in this list are the spinner positions, and bookAt, getItem and both views index
	 * it directly.
	 */
	private final List<Book> books;
	
	protected BibleSourceAdapter(ReadingPlanEditor dialog) {
		super(dialog.context, android.R.layout.simple_spinner_item);
		this.dialog = dialog;
        setDropDownViewResource(R.layout.spinner_text_item);
        books = new ArrayList<Book>();
        for (Book book: BookCatalogue.getInstance().getInstalledBooks("Bible", true))
        	if (!"esvsb".equals(book.getId()))
        		books.add(book);
        books.addAll(Arrays.asList(BookCatalogue.getInstance().getInstalledBooks("Commentary", true)));
        books.addAll(Arrays.asList(BookCatalogue.getInstance().getInstalledBooks("Other", true)));
	}

	/**
	 * Returns the first position whose title equals name exactly, or -1 when none does; the loop
	 * stops at the first match, so a duplicate title resolves to the earliest.
	 */
	protected int indexOfName(String name) {
		int mIndex = -1;
		for (int i = 0; i < books.size() && mIndex == -1; i++)
			if (bookAt(i).getTitle().equals(name)) mIndex = i;
		return mIndex;
	}
	
	public Book bookAt(int index) {
		return books.get(index);
	}
	
	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
	    TextView view;
	    // A recycled row is reused only if it is a TextView; otherwise a new row is inflated from
	    // the dropdown layout.
	    if (convertView != null && convertView instanceof TextView)
	    	view = (TextView)convertView;
	    else {
        	LayoutInflater mInflater = (LayoutInflater) dialog.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (TextView) mInflater.inflate(R.layout.spinner_text_item, null);
	    }
        view.setText(bookAt(position).getTitle());
        return view;
	}

	@Override
	public Object getItem(int i) {
		return bookAt(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextView view;
	    if (convertView != null && convertView instanceof TextView)
	    	view = (TextView)convertView;
	    else {
            view = new TextView(dialog.context);
	    }
	    view.setText(bookAt(position).getTitle());
	    return view;
	}


}
