/*
 * Runs a search off the UI thread and publishes the results to the SearchView. onPreExecute shows
 * the progress indicator of the visible screen. doSearch, on the worker thread, searches each
 * selected book for one page of 100 results and, optionally, the user's margin notes, then sorts
 * everything. showResults, back on the UI thread, copies the results into the view and switches to
 * results mode. It may then page toward the last viewed item, and finally hides both progress
 * indicators.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * future task object to do our searching...
 */
class SearchTask extends AsyncTask<String, String, Void> {
    /**
     * This is the sum of the counts from every book plus the matched notes. The task runs only
     * once, so starting at 0 is enough.
     */
    private int resultCount = 0;
    private ArrayList<Object> foundItems;
    /**
     * Collects each book's index arrays, which are published as the view's resultPages.
     */
    private ArrayList<Integer[]> foundSections;
    final SearchView searchView;

    SearchTask(final SearchView searchView) {
        this.searchView = searchView;
    }

    protected Void doSearch(final String... searchText) {
        // Labels the worker thread with the view's query, which shows up in thread dumps and logs.
        Thread.currentThread().setName("Searcher " + searchView.query);
        try {
            searchView.query = searchText[0];
            final SharedPreferences prefs = Utils.getPreferences();
            String[] bookNames;
            // useLastBook limits the search to the single "MainLastBook". Otherwise, every
            // comma-separated id in "SearchBooks" is searched in turn.
            if (searchView.useLastBook) {
                bookNames = new String[1];
                bookNames[0] = prefs.getString(
                        "MainLastBook",
                        Utils
                                .getStringSetting("MainLastBook"));
            } else
                bookNames = prefs
                        .getString(
                                "SearchBooks",
                                Utils
                                        .getStringSetting("SearchBooks"))
                        .split(",");
            foundItems = new ArrayList<Object>();
            foundSections = new ArrayList<Integer[]>();
            for (final String bookName : bookNames) {
                final BaseBook book = BookFactory.getInstance()
                        .getBook(bookName);
                // The page size of 100 matches the 100 used by the paging checks in
                // NextPageListener and below.
                final QueryResult result = book.search(searchText[0],
                        100,
                        searchView.page);
                // Books that return null or zero hits add nothing, not even to the count.
                if (result != null && result.getCount() > 0) {
                    foundItems
                            .addAll(Arrays.asList(result.getPassages()));
                    if (result.getIndexes() != null)
                        foundSections.addAll(Arrays.asList(result
                                .getIndexes()));
                    resultCount += result.getCount();
                }
            }

            // Margin notes are searched only when "SearchMyNotes" is set. They are not paged:
            // every match is added, and its count joins resultCount.
            if (prefs.getBoolean("SearchMyNotes", Utils
                    .getBooleanSetting("SearchMyNotes"))) {
                final MarginNote[] marginNotes = PersonalDataStore
                        .getInstance().findMarginNotes(
                                searchView.query);
                if (marginNotes != null) {
                    foundItems.addAll(Arrays.asList(marginNotes));
                    resultCount += marginNotes.length;
                }
            }

            // re-sort the object list
            Collections.sort(foundItems, new ResultComparator(searchView));
            return null;
        } catch (final Exception ex) {
            // An exception is logged, and the method then returns normally. Items gathered so far
            // stay in foundItems and are still shown. If the failure comes before foundItems
            // exists, showResults publishes an empty result.
            Log.e("SearchView", "Error presenting results", ex);
        }
        return null;
    }

    /**
     * This method is called from the main (UI Thread) on the results of this task.
     */
    protected void showResults(Void result) {
        super.onPostExecute(result);
        if (foundItems != null) {
            searchView.results = foundItems
                    .toArray(new Object[0]);
            searchView.resultPages = foundSections
                    .toArray(new Integer[0][]);
            searchView.resultCount = resultCount;
        } else {
            searchView.results = new Object[0];
            searchView.resultPages = null;
            searchView.resultCount = 0;
        }
        searchView.mode = ViewMode.MODE_RESULT;
        // While a scroll is pending, look for the last clicked item in this page. If it is missing
        // and later pages exist, advance the page and search again, returning early so the
        // progress indicator stays and no refresh happens yet. Example: 250 results on page 2
        // gives 250 > 200, so page 3 loads; on page 3, 250 > 300 fails and the pending scroll is
        // dropped.
        if (searchView.layoutPending) {
            // set our scroll position and initiate the scrolling
            final ArrayList<Object> viewedData = Utils
                    .getObjectCache();
            if (viewedData.size() > 0) {
                searchView.scrollPosition = foundItems
                        .indexOf(viewedData.get(viewedData.size() - 1));
                if (searchView.scrollPosition == -1) {
                    if (searchView.resultCount > 100 * searchView.page) {
                        searchView.page++;
                        searchView.search();
                        return;
                    } else
                        searchView.layoutPending = false;
                }
            }
        }
        // The view is refreshed with the new results before both progress indicators are hidden,
        // whichever screen showed one.
        searchView.refresh();
        searchView.settingsView.findViewById(R.id.search_progress)
                .setVisibility(View.INVISIBLE);
        searchView.resultsView.findViewById(R.id.search_progress)
                .setVisibility(View.INVISIBLE);
    }

    @Override
    protected Void doInBackground(String... strings) {
        return doSearch(strings);
    }

    @Override
    protected void onPostExecute(Void result) {
        showResults(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (searchView.mode == ViewMode.MODE_SETTING)
            searchView.settingsView.findViewById(R.id.search_progress)
                    .setVisibility(View.VISIBLE);
        else
            searchView.resultsView.findViewById(R.id.search_progress)
                    .setVisibility(View.VISIBLE);
    }
} // end of SearchTask.
