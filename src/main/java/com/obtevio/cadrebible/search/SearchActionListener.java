/*
 * Runs a fresh search when the keyboard's search action is pressed in the auto-complete query
 * field.
 */
package com.obtevio.cadrebible.search;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

/**
 * Handler for the EditorAction of the AutoCompleteTextView (search button)
 */
class SearchActionListener implements TextView.OnEditorActionListener {

    final SearchView searchView;
    private final ArrayAdapter<String> history;

    SearchActionListener(final SearchView searchView,
                         final ArrayAdapter<String> history) {
        this.searchView = searchView;
        this.history = history;
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId,
                                  final KeyEvent event) {
        // Other action ids return false, so the editor keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchView.query = view.getText().toString();
            // An empty query only shows a hint toast, and the action is not reported as handled.
            if (searchView.query == null || "".equals(searchView.query)) {
                Toast.makeText(searchView.context,
                        R.string.hint_enter_phrase, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            // A failed history insert is ignored so that the search still runs.
            try {
                history.insert(
                        view.getText().toString(), 0);
            } catch (final Exception e) {
            }

            final InputMethodManager imm = (InputMethodManager) searchView.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // A new query always restarts at page 1. Clearing the object cache removes the last
            // clicked result, so SearchTask has no scroll target left over from the previous
            // query.
            searchView.page = 1;
            Utils.clearObjectCache();
            searchView.search();
            ((AutoCompleteTextView) view).dismissDropDown();
            return true;
        }
        return false;
    }
}
