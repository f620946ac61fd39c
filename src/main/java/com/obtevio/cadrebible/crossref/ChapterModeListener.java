/*
 * Switches the picker to the chapter level with a fixed five-column grid, drops the current tiles
 * and redraws so the grid lists the chapters of the reference's book.
 */
package com.obtevio.cadrebible.crossref;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChapterModeListener implements View.OnClickListener {
	
	final ReferencePicker picker;

	ChapterModeListener(ReferencePicker rp) { picker = rp; }
	
	@Override
	public void onClick(View v) {
		picker.level = PickerLevel.CHOOSE_CHAPTER;
		GridView g = (GridView) picker.pickerView.findViewById(R.id.gridView_ReferencePicker);
		g.setNumColumns(5);
		g.removeAllViewsInLayout();
		picker.refreshView();
	}
}
