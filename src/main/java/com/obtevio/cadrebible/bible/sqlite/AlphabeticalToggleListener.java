/*
 * Toggles alphabetical book ordering for the picker, saves the choice to preferences and shows it
 * through the button's opacity.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.util.Utils;

class AlphabeticalToggleListener implements View.OnClickListener
{
	final ReferencePicker picker;
	AlphabeticalToggleListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		picker.alphabetical = !picker.alphabetical;
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.putBoolean("ReferencePickerAlphabetical", picker.alphabetical);
		editor.commit();
		if (picker.alphabetical) {
			((ImageButton) view).setAlpha(255);
		} else {
			((ImageButton) view).setAlpha(127);
		}
		// refresh rebuilds the entry map, whose comparator reads the new flag, so the book grid is
		// re-sorted.
		picker.refresh();
	}
}
