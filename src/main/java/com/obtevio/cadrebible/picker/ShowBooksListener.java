/*
 * Returns the picker to the book list, setting the column count from the full-names and
 * large-buttons flags (1, 4, or otherwise 5) and redrawing.
 */
package com.obtevio.cadrebible.picker;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ShowBooksListener implements View.OnClickListener {
	final ReferencePicker picker;

	ShowBooksListener(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view) {
		picker.stage = PickerStage.CHOOSE_BOOK;
		GridView grid = (GridView) picker.rootView.findViewById(R.id.gridview);
		int i = 5;
		if (picker.fullNames) {
			i = 1;
		} else if (picker.largeButtons) {
			i = 4;
		}
		grid.setNumColumns(i);
		// Clears the cells drawn for the previous stage.
		grid.removeAllViewsInLayout();
		picker.refreshView();
	}
}
