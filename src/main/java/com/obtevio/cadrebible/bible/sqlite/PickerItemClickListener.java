/*
 * Moves the picker one level down when a grid button is clicked, using the button's int array tag:
 * a section id, a {section, book} pair, or a chapter or verse number. Choosing a verse, or a
 * chapter in quick-pick mode with verse set to 1, reports the passage to the listener and returns
 * to book selection.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class PickerItemClickListener implements View.OnClickListener
{
	final ReferencePicker picker;
	PickerItemClickListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		int[] position = (int[])view.getTag();
		switch (picker.mode) {
		case CHOOSE_SECTION:
			// Read by buildEntries, which lists only this section's books when the id is non-zero.
			picker.sectionId = position[0];
			GridView grid1 = (GridView) picker.root.findViewById(R.id.id_reference_grid);
			grid1.setNumColumns(picker.fullNames ? 1 : (picker.largeButtons ? 4 : 5));
			grid1.removeAllViewsInLayout();
			picker.mode = PickerLevel.CHOOSE_BOOK;
			break;
		case CHOOSE_BOOK:
			picker.commentary.setDivision(position[0]);
			picker.commentary.setBook(position[1]);
			picker.mode = PickerLevel.CHOOSE_CHAPTER;
			break;
		case CHOOSE_CHAPTER:
			picker.commentary.setChapter(position[0]);
			if (picker.quickPick) {
				picker.commentary.setVerse(1);
				if (picker.listener != null) {
					picker.listener.onPassageSelected(picker.commentary, picker.translation);
				}
				picker.mode = PickerLevel.CHOOSE_BOOK;
			} else {
				picker.mode = PickerLevel.CHOOSE_VERSE;
			}
			break;
		default:
			picker.commentary.setVerse(position[0]);
			picker.mode = PickerLevel.CHOOSE_BOOK;
			if (picker.listener != null) {
				picker.listener.onPassageSelected(picker.commentary, picker.translation);
			}
			break;
		}
		picker.refresh();
	}
}
