/*
 * Hosts the settings pages as headers loaded from an XML resource, and sets RESULT_OK for its
 * caller both when created and again each time it stops.
 */
package com.obtevio.cadrebible.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obtevio.cadrebible.R;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_OK);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("Override")
	@Override
	protected boolean isValidFragment(String fragment) {
		// Header fragments are checked by class name, so any fragment other than SettingsFragment
		// is refused here.
		return SettingsFragment.class.getName().equals(fragment);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.setting_headers, target);
	}

	@Override
	protected void onStop() {
		super.onStop();
		setResult(Activity.RESULT_OK);
	}

}
