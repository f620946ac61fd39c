/*
 * Supplies the buttons of a reference chooser grid, one per division, book, chapter or verse,
 * depending on the picker's current mode. Counts come from the picker's catalog, except in book
 * mode, where they come from the picker's entries map. The adapter copies that map into an array
 * when it is built and again on each notifyDataSetChanged. Each button is tagged with its 1-based
 * number, or with the book key array, and gets a click listener bound to the picker.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obtevio.cadrebible.util.Utils;

class ChooserAdapter extends BaseAdapter {

	final ReferencePicker chooser;
	
	protected ChooserAdapter(ReferencePicker parent) {
		this.chooser = parent;
		
		// In book mode, position indexes this copy of the entries values, so it has to be
		// refreshed whenever entries changes.
		items = parent.entries.values().toArray(new int[0][]);
	}

	private int[][] items;

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		// A mode that none of the cases match leaves the count at zero, which gives an empty grid.
		int count = 0;

		switch (chooser.mode) {
		case CHOOSE_SECTION:
			// Book section
			count = chooser.catalog.getDivisionCount();
			break;
		case CHOOSE_BOOK:
			// Book
			count = chooser.entries.size();
			break;
		case CHOOSE_CHAPTER:
			// Chapter
			count = chooser.catalog.getChapterCount(chooser.current.getDivision(), chooser.current.getBook());
			break;
		case CHOOSE_VERSE:
			// Verse
			count = chooser.catalog.verseCount(chooser.current.getDivision(), chooser.current.getBook(),
					chooser.current.getChapter());
			break;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		// convertView is not reused, so every call builds and styles a new Button.
		Button view = new Button(chooser.context);

		view.setTextColor(chooser.textColour);
		view.setTypeface(null, Typeface.BOLD);
		view.setPadding(Utils.dpToPx(7), 5, Utils.dpToPx(7), 5);
		view.setSingleLine();
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(new SelectionClickListener(chooser));
		
		view.setTextSize(chooser.fullNames || chooser.largeButtons ? 18 : 16);

		if (chooser.mode == ReferenceMode.CHOOSE_BOOK) {
			int[] key = items[position];
			// alternate the background shade between odd and even entries
			int next = (key[0] - 1) % 2 + 1;
			view.getBackground().setAlpha(next * 96);
		} else {
			view.getBackground().setAlpha(96);
		}

		switch (chooser.mode) {
		case CHOOSE_SECTION:
			// Book section
			view.setText(chooser.catalog.getDivisionName(position + 1));
			// Positions are 0-based while catalog numbers and tags are 1-based, so position 0
			// becomes division 1.
			view.setTag(new int[] { position + 1 });
			break;
		case CHOOSE_BOOK:
			// Book
			int[] key = items[position];
			view.setText(chooser.fullNames ? chooser.catalog.getBookName(key[0], key[1]) : chooser.catalog.getBookShortName(key[0], key[1]));
			if (chooser.fullNames) {
				view.setTextSize(20);
			} else {
				view.setTextSize(15);
			}
			view.setTag(key);
			break;
		case CHOOSE_CHAPTER:
			// Chapter
			view.setText("" + (position + 1));
			view.setTag(new int[] { position + 1 });
			break;
		case CHOOSE_VERSE:
			// Verse
			view.setText("" + (position + 1));
			view.setTag(new int[] { position + 1 });
			break;
		}

		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The array is refreshed before super so that the views redrawn by the notification read
		// the new entries.
		items = chooser.entries.values().toArray(new int[0][]);

		super.notifyDataSetChanged();
	}
	

}
