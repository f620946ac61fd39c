/*
 * Saves the my-notes check box state straight to the shared preferences under SearchMyNotes; it
 * sets no field on the search view, so showSettings reads the value back from preferences.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.obtevio.cadrebible.util.Utils;

class MyNotesListener implements CompoundButton.OnCheckedChangeListener {
	final SearchView searchView;
	
	MyNotesListener(SearchView searchView) {
		this.searchView = searchView;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton sender, boolean isChecked) {
    	SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.putBoolean("SearchMyNotes", isChecked);
		editor.commit();
	}
}
