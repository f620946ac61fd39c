/*
 * Supplies one new Button per grid item, choosing the count and the labels by the picker's current
 * level. Book tiles come from a snapshot of the picker's sorted entries, taken at construction and
 * again in notifyDataSetChanged, which refreshView calls after loadEntries. Each tile carries an
 * int array tag that TileClickListener reads to move the picker to the next level.
 */
package com.obtevio.cadrebible.crossref;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class ReferenceGridAdapter extends BaseAdapter {

	final ReferencePicker picker;
	
	/**
	 * The entry values in the TreeMap's sort order, each {division, book}; book-grid position i
	 * shows rows[i].
	 */
	private int[][] rows;
	
	/**
	 * True when getVerseCounts is non-empty; the section list then gets an extra first tile.
	 */
	private final boolean hasHeader;
	
	protected ReferenceGridAdapter(ReferencePicker rp) {
		super();
		picker = rp;
		rows = picker.entries.values().toArray(new int[0][]);
		hasHeader = picker.dataSource.getVerseCounts().length > 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		int result;
		// Chapter and verse counts come from the reference the picker holds, so its book, and for
		// verses its chapter, must be set before those levels are shown.
		switch(picker.level) {
			case CHOOSE_SECTION:
				result = picker.dataSource.getDivisionCount();
				if(hasHeader) result++;
				break;
			case CHOOSE_BOOK:
				result = picker.entries.size();
				break;
			case CHOOSE_CHAPTER:
				result = picker.dataSource.getChapterCount(picker.reference.getDivision(), picker.reference.getBook());
				break;
			default:
				result = picker.dataSource.verseCount(picker.reference.getDivision(), picker.reference.getBook(), picker.reference.getChapter());
				break;
		}
		return result;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call builds a fresh tile with its own TileClickListener bound to the picker.
		Button tile = new Button(picker.context);
		tile.setTextColor(picker.textColour);
		tile.setTypeface(null, Typeface.BOLD);
		tile.setPadding(Utils.dpToPx(7), 5, Utils.dpToPx(7), 5);
		tile.setSingleLine();
		tile.setOnClickListener(new TileClickListener(picker));
		tile.setTextSize((picker.fullNames || picker.largeButtons ? 18 : 16));
		if(picker.level == PickerLevel.CHOOSE_BOOK) {
			int[] r = rows[position];
			// Shades book tiles by division: for division 1 the alpha is ((0 % 2) + 1) * 96 = 96,
			// and for division 2 it is ((1 % 2) + 1) * 96 = 192.
			tile.getBackground().setAlpha((((r[0] - 1) % 2) + 1) * 96);
		}
		else tile.getBackground().setAlpha(96);
		switch(picker.level) {
			case CHOOSE_SECTION:
				// The extra first tile is tagged {0}, which becomes selectedBook and makes
				// loadEntries list every division from getVerseCounts.
				if(position == 0 && picker.dataSource.getVerseCounts().length > 0) {
					tile.setText(R.string.apocrypha);
					tile.setTag(new int[1]);
				}
				else if(hasHeader) {
					tile.setText(picker.dataSource.getDivisionName(position));
					tile.setTag(new int[] { position });
				}
				else {
					tile.setText(picker.dataSource.getDivisionName(position + 1));
					tile.setTag(new int[] { position + 1 });
				}
				break;
			case CHOOSE_BOOK:
				int[] r = rows[position];
				tile.setText(picker.fullNames ? picker.dataSource.getBookName(r[0], r[1]) : picker.dataSource.getBookShortName(r[0], r[1]));
				// Overrides the text size set above, for book tiles only.
				tile.setTextSize(picker.fullNames ? 20f : 15f);
				tile.setTag(r);
				break;
			case CHOOSE_CHAPTER:
				// Chapters and verses are 1-based, so position 0 shows and tags 1.
				tile.setText("" + (position + 1));
				tile.setTag(new int[] { position + 1 });
				break;
			default:
				tile.setText("" + (position + 1));
				tile.setTag(new int[] { position + 1 });
				break;
		}
		return tile;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Takes a new snapshot first, because loadEntries in refreshView has replaced the picker's
		// map.
		rows = picker.entries.values().toArray(new int[0][]);
		super.notifyDataSetChanged();
	}
}
