/*
 * Steps back one page and reruns the search. Pages count from 1, so a click on page 1 does
 * nothing.
 */
package com.obtevio.cadrebible.search;

import android.view.View;

class PreviousPageListener implements View.OnClickListener {

    final SearchView searchView;

    PreviousPageListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onClick(final View v) {
        if (searchView.page > 1) {
            searchView.page--;
            searchView.search();
        }
    }
}
