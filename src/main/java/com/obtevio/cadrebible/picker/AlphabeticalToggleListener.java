/*
 * Flips the picker's alphabetical sort flag, saves it to preferences, dims the button when the
 * flag is off and refreshes the picker so its entries are rebuilt in the new order.
 */
package com.obtevio.cadrebible.picker;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.util.Utils;

class AlphabeticalToggleListener implements View.OnClickListener {
	final ReferencePicker picker;

	AlphabeticalToggleListener(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view) {
		picker.alphabetical = !picker.alphabetical;
		SharedPreferences prefs = Utils.getPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("ReferencePickerAlphabetical",
				picker.alphabetical);
		// commit writes synchronously, so the saved flag is in place before the view refreshes.
		edit.commit();
		if (picker.alphabetical) {
			((ImageButton) view).setAlpha(255);
		} else {
			((ImageButton) view).setAlpha(127);
		}
		picker.refreshView();
	}
}
