/*
 * Cycles the "SearchResultsDisplay" preference through 0, 1 and 2, sets the toggle button's icon
 * to match, and refreshes the view.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.view.View;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class DisplayToggleListener implements View.OnClickListener {

    final SearchView searchView;
    private final float[] hsv;

    DisplayToggleListener(final SearchView searchView, final float[] hsv) {
        this.searchView = searchView;
        this.hsv = hsv;
    }

    @Override
    public void onClick(final View arg0) {
        final SharedPreferences prefs = Utils
                .getPreferences();
        int which = prefs.getInt("SearchResultsDisplay",
                Utils.getIntSetting("SearchResultsDisplay"));
        // For example, 1 becomes 2, and 2 wraps to 0. Any stored value above 2 also goes back to
        // 0.
        if (which >= 2)
            which = 0;
        else
            which++;
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("SearchResultsDisplay", which);
        edit.commit();

        // hsv[2] is the brightness component; below 0.5 the dark icons are used. Values 0, 1 and 2
        // select the full, separate and paneled icons.
        if (hsv[2] < 0.5f) {
            searchView.displayButton
                    .setImageResource(which == 0 ? R.drawable.ic_results_full_dark
                            : which == 1 ? R.drawable.ic_results_separate_dark
                            : R.drawable.ic_results_paneled_dark);
        } else {
            searchView.displayButton
                    .setImageResource(which == 0 ? R.drawable.ic_results_full_light
                            : which == 1 ? R.drawable.ic_results_separate
                            : R.drawable.ic_results_paneled);
        }
        searchView.refresh();
    }
}
