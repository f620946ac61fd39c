/*
 * Shows a confirmation dialog and, only when its positive button is pressed, clears every entry in
 * the shared preferences store returned by Utils.getPreferences(), then shows a long toast
 * confirming the reset.
 */
package com.obtevio.cadrebible.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

public class ResetSettingsPreference extends DialogPreference {

	public ResetSettingsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResetSettingsPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Negative clicks and dismissals skip this block, so settings survive a cancel. commit()
		// writes synchronously, so the store is already empty when the toast appears.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences.Editor editor = Utils.getPreferences().edit();
			editor.clear();
			editor.commit();
			Toast.makeText(getContext(),
					R.string.restore_default_settings_success,
					Toast.LENGTH_LONG).show();
		}
	}

}
