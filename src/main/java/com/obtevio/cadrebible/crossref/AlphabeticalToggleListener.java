/*
 * Flips the picker between alphabetical and numeric book order, saves the choice to shared
 * preferences, shows it by the button's opacity and redraws the picker so the book entries are
 * re-sorted.
 */
package com.obtevio.cadrebible.crossref;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.util.Utils;

class AlphabeticalToggleListener implements View.OnClickListener {
	
	final ReferencePicker picker;

	AlphabeticalToggleListener(ReferencePicker rp) { picker = rp; }
	
	@Override
	public void onClick(View v) {
		picker.alphabetical = !picker.alphabetical;
		SharedPreferences prefs = Utils.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ReferencePickerAlphabetical", picker.alphabetical);
		// commit writes synchronously, so the flag is stored before the view is refreshed.
		editor.commit();
		if(picker.alphabetical) ((ImageButton) v).setAlpha(255);
		else ((ImageButton) v).setAlpha(127);
		// refreshView rebuilds the entry map, and that map's ReferenceComparator reads the
		// alphabetical flag, so the new order takes effect here.
		picker.refreshView();
	}
}
