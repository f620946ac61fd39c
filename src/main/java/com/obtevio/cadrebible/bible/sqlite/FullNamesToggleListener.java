/*
 * Cycles the book-grid display through three states on each click: short names, then large
 * buttons, then full names, then back to short names. It saves both flags to preferences, picks
 * the button icon for the next step according to the toolbar tint's brightness, and rebuilds the
 * grid unless sections are showing.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class FullNamesToggleListener implements View.OnClickListener
{
	final ReferencePicker picker;
	/**
	 * HSV of the toolbar tint; index 2 is the value (brightness) used to choose light or dark
	 * icons.
	 */
	private final float[] hsv;
	FullNamesToggleListener(ReferencePicker picker, float[] hsv) { this.picker = picker; this.hsv = hsv; }
	public void onClick(View view)
	{
		if (picker.fullNames) {
			picker.fullNames = false;
			picker.largeButtons = false;
		} else if (picker.largeButtons) {
			picker.fullNames = true;
			picker.largeButtons = false;
		} else {
			picker.largeButtons = true;
		}
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.putBoolean("ReferencePickerFullNames", picker.fullNames);
		editor.putBoolean("ReferencePickerLargeButtons", picker.largeButtons);
		editor.commit();
		if (hsv[2] < 0.5f) {
			((ImageButton) view).setImageResource(picker.fullNames ? R.drawable.ic_action_collapse_light : (picker.largeButtons ? R.drawable.ic_action_undo_light : R.drawable.ic_action_zoom_light));
		} else {
			((ImageButton) view).setImageResource(picker.fullNames ? R.drawable.ic_action_collapse_dark : (picker.largeButtons ? R.drawable.ic_action_undo_dark : R.drawable.ic_action_zoom_dark));
		}
		// Section mode keeps its single column; the book layout is applied when a section is
		// chosen and books appear.
		if (picker.mode != PickerLevel.CHOOSE_SECTION) {
			GridView grid = (GridView) picker.root.findViewById(R.id.id_reference_grid);
			grid.setNumColumns(picker.fullNames ? 1 : (picker.largeButtons ? 4 : 5));
			grid.removeAllViewsInLayout();
			picker.refresh();
		}
	}
}
