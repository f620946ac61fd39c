/*
 * Clears the held query. With a browser attached, a results screen drops back to the settings
 * screen and refreshes, while any other mode calls the browser's onDone. With no browser, only the
 * query is cleared.
 */
package com.obtevio.cadrebible.search;

import android.view.View;

class ClearQueryListener implements View.OnClickListener {

    final SearchView searchView;

    ClearQueryListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onClick(final View v) {
        searchView.query = null;
        if (searchView.browser != null) {
            if (searchView.mode == ViewMode.MODE_RESULT) {
                searchView.mode = ViewMode.MODE_SETTING;
                searchView.refresh();
            } else
                searchView.browser.onDone();
        }
    }
}
