/*
 * Handles a tap on a grid cell by reading the int array tag set on that cell and moving the picker
 * on a stage: section to book, book to chapter, chapter to verse, and back to book once a passage
 * is complete and has been sent to the callback.
 */
package com.obtevio.cadrebible.picker;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class GridItemClickListener implements View.OnClickListener {
	final ReferencePicker picker;

	GridItemClickListener(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view) {
		int[] components = (int[]) view.getTag();
		switch (picker.stage) {
		case CHOOSE_SECTION:
			// The chosen section limits the next buildEntries call to that section's books.
			picker.selectedBook = components[0];
			GridView grid = (GridView) picker.rootView
					.findViewById(R.id.gridview);
			int i = 5;
			if (picker.fullNames) {
				i = 1;
			} else if (picker.largeButtons) {
				i = 4;
			}
			grid.setNumColumns(i);
			// Drops the old cells before the column count changes.
			grid.removeAllViewsInLayout();
			picker.stage = PickerStage.CHOOSE_BOOK;
			break;
		case CHOOSE_BOOK:
			picker.reference.setDivision(components[0]);
			// A one-element tag selects book 1 of that division.
			if (components.length > 1) {
				picker.reference.setBook(components[1]);
			} else {
				picker.reference.setBook(1);
			}
			picker.stage = PickerStage.CHOOSE_CHAPTER;
			break;
		case CHOOSE_CHAPTER:
			picker.reference.setChapter(components[0]);
			// Quick pick ends at the chapter and takes verse 1.
			if (picker.quickPick) {
				picker.reference.setVerse(1);
				if (picker.callback != null) {
					picker.callback.onPassageSelected(
							picker.reference,
							picker.mode);
				}
				picker.stage = PickerStage.CHOOSE_BOOK;
			} else {
				picker.stage = PickerStage.CHOOSE_VERSE;
			}
			break;
		default:
			picker.reference.setVerse(components[0]);
			picker.stage = PickerStage.CHOOSE_BOOK;
			if (picker.callback != null) {
				picker.callback.onPassageSelected(
						picker.reference, picker.mode);
			}
		}
		picker.refreshView();
	}
}
