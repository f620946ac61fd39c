/*
 * Supplies the picker grid with one new button per item for the picker's current level, each
 * tagged with an int array that PickerItemClickListener reads on click. The count comes from the
 * database for sections, chapters and verses, and from the picker's sorted entry map for books. A
 * snapshot of that map's values is taken at construction and on each notifyDataSetChanged.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class PickerAdapter extends BaseAdapter
{
	final ReferencePicker picker;
	/**
	 * True when the database reports verse counts; then an extra first section item stands for the
	 * unbound section, with id 0.
	 */
	private final boolean hasSections;
	/**
	 * Entry values in sorted key order, each {section, book}, indexed by grid position in book
	 * mode.
	 */
	private int[][] positions;
	
	protected PickerAdapter(ReferencePicker picker)
	{
		super();
		this.picker = picker;
		this.positions = picker.entries.values().toArray(new int[0][]);
		this.hasSections = (picker.source.getVerseCounts().length > 0);
	}
	@Override public boolean areAllItemsEnabled() { return true; }
	@Override public boolean isEnabled(int position) { return true; }
	@Override public int getCount()
	{
		int result;
		switch (picker.mode) {
		case CHOOSE_SECTION:
			result = picker.source.getDivisionCount();
			if (hasSections) { result++; }
			break;
		case CHOOSE_BOOK:
			result = picker.entries.size();
			break;
		case CHOOSE_CHAPTER:
			result = picker.source.getChapterCount(picker.commentary.getDivision(), picker.commentary.getBook());
			break;
		default:
			result = picker.source.verseCount(picker.commentary.getDivision(), picker.commentary.getBook(), picker.commentary.getChapter());
			break;
		}
		return result;
	}
	@Override public Object getItem(int position) { return(null); }
	@Override public long getItemId(int position) { return 0; }
	@Override public void notifyDataSetChanged()
	{
		// Re-read the map before notifying, since refresh replaces entries with a newly built map.
		positions = picker.entries.values().toArray(new int[0][]);
		super.notifyDataSetChanged();
	}
	@Override public View getView(int position, View convert, ViewGroup parent)
	{
		// A new button every time; convert views are not reused.
		Button button = new Button(picker.context);
		button.setTextColor(picker.textColour);
		button.setTypeface(null, Typeface.BOLD);
		button.setPadding(Utils.dpToPx(7),5,Utils.dpToPx(7),5);
		button.setSingleLine();
		button.setOnClickListener(new PickerItemClickListener(picker));
		button.setTextSize(picker.fullNames ? 18 : (picker.largeButtons ? 18 : 16));
		if (picker.mode == PickerLevel.CHOOSE_BOOK) {
			int[] bnchnv = positions[position];
			// Alternates shading by section: section 1 gives ((0%2)+1)*96 = 96 and section 2 gives
			// ((1%2)+1)*96 = 192.
			button.getBackground().setAlpha((((bnchnv[0]-1)%2)+1)*96);
		} else {
			button.getBackground().setAlpha(96);
		}
		switch (picker.mode) {
		case CHOOSE_SECTION:
			if ((position == 0) && (picker.source.getVerseCounts().length > 0)) {
				button.setText(R.string.id_unbound_section);
				button.setTag(new int[] { 0 });
			} else if (hasSections) {
				button.setText(picker.source.getDivisionName(position));
				button.setTag(new int[] { position });
			} else {
				button.setText(picker.source.getDivisionName(position+1));
				button.setTag(new int[] { position+1 });
			}
			break;
		case CHOOSE_BOOK:
			int[] bnchnv = positions[position];
			button.setText(picker.fullNames ? picker.source.getBookName(bnchnv[0], bnchnv[1]) : picker.source.getBookShortName(bnchnv[0], bnchnv[1]));
			if (picker.fullNames) {
				button.setTextSize(20f);
			} else {
				button.setTextSize(15f);
			}
			button.setTag(bnchnv);
			break;
		case CHOOSE_CHAPTER:
			button.setText("" + (position + 1));
			button.setTag(new int[] { position + 1 });
			break;
		default:
			button.setText("" + (position + 1));
			button.setTag(new int[] { position + 1 });
			break;
		}
		return button;
	}
}
