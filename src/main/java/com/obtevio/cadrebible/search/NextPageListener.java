/*
 * Advances one 100-result page and reruns the search only while resultCount exceeds 100 times the
 * page. With 250 results, page 2 moves to 3, and page 3 stays.
 */
package com.obtevio.cadrebible.search;

import android.view.View;

class NextPageListener implements View.OnClickListener {

    final SearchView searchView;

    NextPageListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onClick(final View v) {
        if (searchView.resultCount > 100 * searchView.page) {
            searchView.page++;
            searchView.search();
        }
    }
}
