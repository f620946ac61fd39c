/*
 * Saves the selected spinner position under the "SearchMode" preference and commits at once. It
 * sets no field on the view and triggers no refresh or search.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.obtevio.cadrebible.util.Utils;

class SearchModeListener implements AdapterView.OnItemSelectedListener {

    final SearchView searchView;

    SearchModeListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onItemSelected(final AdapterView<?> view, final View arg1,
                               final int which, final long arg3) {
        final SharedPreferences.Editor edit = Utils
                .getPreferences().edit();
        edit.putInt("SearchMode", which);
        edit.commit();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> arg0) {
        //Not used.
    }
}
