/*
 * Switches the picker to chapter selection on a click, using a five-column grid whose laid-out
 * item views are cleared before the picker refreshes.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseChapterListener implements View.OnClickListener
{
	final ReferencePicker picker;
	ChooseChapterListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		picker.mode = PickerLevel.CHOOSE_CHAPTER;
		GridView grid = (GridView) picker.root.findViewById(R.id.id_reference_grid);
		grid.setNumColumns(5);
		grid.removeAllViewsInLayout();
		picker.refresh();
	}
}
