/*
 * Switches the picker to verse selection on a click, clearing the grid's laid-out views and using
 * five columns before the picker refreshes.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseVerseListener implements View.OnClickListener
{
	final ReferencePicker picker;
	ChooseVerseListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		picker.mode = PickerLevel.CHOOSE_VERSE;
		GridView grid = (GridView) picker.root.findViewById(R.id.id_reference_grid);
		grid.setNumColumns(5);
		grid.removeAllViewsInLayout();
		picker.refresh();
	}
}
