/*
 * Cycles the picker's book layout through grid, large buttons and full names, saves both flags,
 * swaps the button image and, outside the section stage, lays out the grid again.
 */
package com.obtevio.cadrebible.picker;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class ToggleLayoutListener implements View.OnClickListener {
	final ReferencePicker picker;
	/**
	 * The tint's HSV values, shared with getPrimaryViews so the same brightness rule picks the
	 * image.
	 */
	private final float[] hsv;

	ToggleLayoutListener(ReferencePicker referencePicker, float[] hsv) {
		this.picker = referencePicker;
		this.hsv = hsv;
	}

	@Override
	public void onClick(View view) {
		// Cycle order: neither flag, then largeButtons, then fullNames, then back to neither; at
		// most one flag is set at a time.
		if (picker.fullNames) {
			picker.fullNames = false;
			picker.largeButtons = false;
		} else if (picker.largeButtons) {
			picker.fullNames = true;
			picker.largeButtons = false;
		} else {
			picker.largeButtons = true;
		}
		SharedPreferences prefs = Utils.getPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("ReferencePickerFullNames",
				picker.fullNames);
		edit.putBoolean("ReferencePickerLargeButtons",
				picker.largeButtons);
		edit.commit();
		if (((double) hsv[2]) < 0.5d) {
			((ImageButton) view)
					.setImageResource(picker.fullNames ? 2130837627
							: (picker.largeButtons ? 2130837647
									: 2130837641));
		} else {
			((ImageButton) view)
					.setImageResource(picker.fullNames ? 2130837626
							: (picker.largeButtons ? 2130837646
									: 2130837640));
		}
		// The section list keeps its single column, so only the other stages get the new column
		// count and a redraw.
		if (picker.stage != PickerStage.CHOOSE_SECTION) {
			GridView grid = (GridView) picker.rootView
					.findViewById(R.id.gridview);
			int i = 5;
			if (picker.fullNames) {
				i = 1;
			} else if (picker.largeButtons) {
				i = 4;
			}
			grid.setNumColumns(i);
			grid.removeAllViewsInLayout();
			picker.refreshView();
		}
	}
}
