/*
 * Toggles quick-pick mode, in which tapping a chapter selects verse 1 at once. It saves the flag
 * to preferences and shows the state by the button's opacity.
 */
package com.obtevio.cadrebible.crossref;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class QuickPickToggleListener implements View.OnClickListener {
	
	final ReferencePicker picker;

	QuickPickToggleListener(ReferencePicker rp) { picker = rp; }
	
	@Override
	public void onClick(View v) {
		// The verse button is made INVISIBLE while quick pick is on, so it keeps its layout space,
		// because the verse level is skipped in that mode.
		Button b = (Button) picker.pickerView.findViewById(R.id.btnVerse_ReferencePicker);
		picker.quickPick = !picker.quickPick;
		SharedPreferences prefs = Utils.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ReferencePickerQuickPick", picker.quickPick);
		editor.commit();
		if(picker.quickPick) {
			((ImageButton) v).setAlpha(255);
			b.setVisibility(View.INVISIBLE);
		}
		else {
			((ImageButton) v).setAlpha(127);
			b.setVisibility(View.VISIBLE);
		}
	}
}
