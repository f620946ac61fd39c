/*
 * Toggles quick-pick mode, in which choosing a chapter completes the selection at verse 1. It
 * saves the flag to preferences, sets the button's opacity, and hides the verse button while the
 * mode is on.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class QuickPickToggleListener implements View.OnClickListener
{
	final ReferencePicker picker;
	QuickPickToggleListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		Button verseButton = (Button) picker.root.findViewById(R.id.id_reference_verse);
		picker.quickPick = !picker.quickPick;
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.putBoolean("ReferencePickerQuickPick", picker.quickPick);
		editor.commit();
		// INVISIBLE rather than GONE keeps the verse button's space in the layout.
		if (picker.quickPick) { ((ImageButton) view).setAlpha(255); verseButton.setVisibility(View.INVISIBLE); }
		else {((ImageButton) view).setAlpha(127); verseButton.setVisibility(View.VISIBLE); }
	}
}
