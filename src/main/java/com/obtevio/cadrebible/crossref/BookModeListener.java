/*
 * Switches the picker to the book level when the book button is pressed, gives the grid one, four
 * or five columns according to the full-name and large-button flags, and redraws.
 */
package com.obtevio.cadrebible.crossref;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class BookModeListener implements View.OnClickListener {
	
	final ReferencePicker picker;

	BookModeListener(ReferencePicker rp) { picker = rp; }
	
	@Override
	public void onClick(View v) {
		picker.level = PickerLevel.CHOOSE_BOOK;
		GridView g = (GridView) picker.pickerView.findViewById(R.id.gridView_ReferencePicker);
		g.setNumColumns((picker.fullNames ? 1 : (picker.largeButtons ? 4 : 5)));
		// Clearing the laid-out children before refreshView drops the tiles built for the previous
		// level.
		g.removeAllViewsInLayout();
		picker.refreshView();
	}
}
