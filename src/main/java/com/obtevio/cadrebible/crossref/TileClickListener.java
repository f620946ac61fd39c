/*
 * Moves the picker one level forward per tile tap, using the int array tag set by
 * ReferenceGridAdapter. A section sets the listed division and a book sets the reference's
 * division and book. A chapter, followed by a verse unless quick pick is on, completes the
 * reference and hands it to the callback, then the picker returns to the book list.
 */
package com.obtevio.cadrebible.crossref;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class TileClickListener implements View.OnClickListener {

	final ReferencePicker picker;
	
	TileClickListener(ReferencePicker rp) {
		picker = rp;
	}

	@Override
	public void onClick(View v) {
		// The tag holds {division} for sections, {division, book} for books and {number} for
		// chapters and verses.
		int[] tag = (int[]) v.getTag();
		switch(picker.level) {
			case CHOOSE_SECTION:
				// The refreshView at the end rebuilds the entries from this value.
				picker.selectedBook = tag[0];
				GridView g = (GridView) picker.pickerView.findViewById(R.id.gridView_ReferencePicker);
				g.setNumColumns((picker.fullNames ? 1 : (picker.largeButtons ? 4 : 5)));
				g.removeAllViewsInLayout();
				picker.level = PickerLevel.CHOOSE_BOOK;
				break;
			case CHOOSE_BOOK:
				picker.reference.setDivision(tag[0]);
				picker.reference.setBook(tag[1]);
				picker.level = PickerLevel.CHOOSE_CHAPTER;
				break;
			case CHOOSE_CHAPTER:
				picker.reference.setChapter(tag[0]);
				// Quick pick finishes at verse 1 and skips the verse level.
				if(picker.quickPick) {
					picker.reference.setVerse(1);
					if(picker.browserCallback != null) picker.browserCallback.onPassageSelected(picker.reference, picker.layoutStyle);
					picker.level = PickerLevel.CHOOSE_BOOK;
				}
				else picker.level = PickerLevel.CHOOSE_VERSE;
				break;
			case CHOOSE_VERSE:
				picker.reference.setVerse(tag[0]);
				picker.level = PickerLevel.CHOOSE_BOOK;
				if(picker.browserCallback != null) picker.browserCallback.onPassageSelected(picker.reference, picker.layoutStyle);
				break;
		}
		// Runs after every branch, so the header buttons, entries and columns match the new level.
		picker.refreshView();
	}
}
