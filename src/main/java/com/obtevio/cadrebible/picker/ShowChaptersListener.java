/*
 * Switches the picker to the chapter list in five columns, clearing the old cells before
 * refreshView rebuilds and redraws.
 */
package com.obtevio.cadrebible.picker;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ShowChaptersListener implements View.OnClickListener {
	final ReferencePicker picker;

	ShowChaptersListener(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view) {
		picker.stage = PickerStage.CHOOSE_CHAPTER;
		GridView grid = (GridView) picker.rootView
				.findViewById(R.id.gridview);
		grid.setNumColumns(5);
		grid.removeAllViewsInLayout();
		picker.refreshView();
	}
}
