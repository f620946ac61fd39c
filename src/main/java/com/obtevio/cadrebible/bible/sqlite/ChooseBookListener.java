/*
 * Switches the picker back to book selection when its book button is clicked, resetting the grid's
 * columns and clearing its views before refreshing.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseBookListener implements View.OnClickListener
{
	final ReferencePicker picker;
	ChooseBookListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		picker.mode = PickerLevel.CHOOSE_BOOK;
		GridView grid = (GridView) picker.root.findViewById(R.id.id_reference_grid);
		// One column for full names, four for large buttons, five otherwise.
		grid.setNumColumns(picker.fullNames ? 1 : (picker.largeButtons ? 4 : 5));
		grid.removeAllViewsInLayout();
		picker.refresh();
	}
}
