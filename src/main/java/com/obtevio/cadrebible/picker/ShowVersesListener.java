/*
 * Switches the picker to the verse list in five columns, clearing the old cells before refreshView
 * rebuilds and redraws.
 */
package com.obtevio.cadrebible.picker;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ShowVersesListener implements View.OnClickListener {
	final ReferencePicker picker;

	ShowVersesListener(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view) {
		picker.stage = PickerStage.CHOOSE_VERSE;
		GridView grid = (GridView) picker.rootView
				.findViewById(R.id.gridview);
		grid.setNumColumns(5);
		grid.removeAllViewsInLayout();
		picker.refreshView();
	}
}
