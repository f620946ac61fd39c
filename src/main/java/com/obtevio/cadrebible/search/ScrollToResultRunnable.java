package com.obtevio.cadrebible.search;

import android.util.Log;
import android.widget.ListView;

import com.obtevio.cadrebible.R;

/**
 * utility class for scrolling to the active result.
 */
class ScrollToResultRunnable implements Runnable {

    final SearchView searchView;

    ScrollToResultRunnable(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void run() {
        Log.d("SearchView", "Attempting to scroll to "
                + searchView.scrollPosition);
        // Cleared first so SearchTask does not try to restore the position again.
        searchView.layoutPending = false;
        // now, scroll to the active item.
        final ListView resultList = (ListView) searchView.resultsView.findViewById(R.id.ResultList);
        resultList.smoothScrollToPosition(searchView.scrollPosition);
        // remove this afterwards.
        resultList.getViewTreeObserver().removeGlobalOnLayoutListener(
                searchView);
    }
}
