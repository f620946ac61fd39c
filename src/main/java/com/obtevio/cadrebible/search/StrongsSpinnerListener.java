/*
 * Stores the selected spinner position in the view's strongsMode field and in the "SearchStrongs"
 * preference, committed at once. No refresh or new search is started, so the choice applies when a
 * search next runs.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.obtevio.cadrebible.util.Utils;

class StrongsSpinnerListener implements AdapterView.OnItemSelectedListener {

    final SearchView searchView;

    StrongsSpinnerListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onItemSelected(final AdapterView<?> view, final View arg1,
                               final int which, final long arg3) {
        searchView.strongsMode = which;
        final SharedPreferences.Editor edit = Utils
                .getPreferences().edit();
        edit.putInt("SearchStrongs", which);
        edit.commit();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> arg0) {
        //Not used
    }
}
