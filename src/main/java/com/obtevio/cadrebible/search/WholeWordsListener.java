/*
 * Keeps the whole-words option in step with its check box: the new state goes into the search
 * view's wholeWords field and is committed under SearchWholeWords, where showSettings reads it
 * next time.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.obtevio.cadrebible.util.Utils;

class WholeWordsListener implements CompoundButton.OnCheckedChangeListener {
	final SearchView searchView;
	
	WholeWordsListener(SearchView searchView) {
		this.searchView = searchView;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton sender, boolean isChecked) {
		this.searchView.wholeWords = isChecked;
		
    	SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.putBoolean("SearchWholeWords", this.searchView.wholeWords);
		editor.commit();
	}
}
