/*
 * Cycles the book tiles through three display modes (short-name grid, large buttons, full names),
 * saves both flags and swaps the toolbar icon to match. It then redraws the book grid with the
 * matching column count unless the section list is showing.
 */
package com.obtevio.cadrebible.crossref;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class FullNamesToggleListener implements View.OnClickListener {
	
	final ReferencePicker picker;
	
	/**
	 * The toolbar tint in HSV, supplied by the picker; its value component chooses between the
	 * dark and light icon sets.
	 */
	private final float[] hsv;

	FullNamesToggleListener(ReferencePicker rp, float[] hsv) {
		picker = rp;
		this.hsv = hsv;
	}
	
	@Override
	public void onClick(View v) {
		// The cycle runs grid (both false), then large buttons, then full names, then back to
		// grid; after any press the two flags are not both true.
		if(picker.fullNames) {
			picker.fullNames = false;
			picker.largeButtons = false;
		}
		else if(picker.largeButtons) {
			picker.fullNames = true;
			picker.largeButtons = false;
		}
		else {
			picker.largeButtons = true;
		}
		SharedPreferences prefs = Utils.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ReferencePickerFullNames", picker.fullNames);
		editor.putBoolean("ReferencePickerLargeButtons", picker.largeButtons);
		editor.commit();
		// A value below 0.5 means a dark tint, which selects the icons whose names end in _dark.
		if(hsv[2] < 0.5f) ((ImageButton) v).setImageResource((picker.fullNames ? R.drawable.ic_action_miniaturize_dark : (picker.largeButtons ? R.drawable.ic_action_picture_dark : R.drawable.ic_action_view_as_grid_dark)));
		else ((ImageButton) v).setImageResource(picker.fullNames ? R.drawable.ic_action_miniaturize_light : (picker.largeButtons ? R.drawable.ic_action_picture_light : R.drawable.ic_action_view_as_grid_light));
		// The section list keeps its single column, so only the other levels are reshaped and
		// redrawn.
		if(picker.level != PickerLevel.CHOOSE_SECTION) {
			GridView g = (GridView) picker.pickerView.findViewById(R.id.gridView_ReferencePicker);
			g.setNumColumns((picker.fullNames ? 1 : (picker.largeButtons ? 4 : 5)));
			g.removeAllViewsInLayout();
			picker.refreshView();
		}
	}
}
