/*
 * Starts a search when a finger goes down on the right-hand compound drawable of the query text
 * view. A hit takes the text as the query, puts it at the top of the history adapter, hides the
 * soft keyboard, clears the shared object cache and calls search on the view. Empty text shows a
 * hint toast instead.
 */
package com.obtevio.cadrebible.search;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

/**
 * Handler for touches on the text view's right-hand drawable, which starts a search.
 */
class ClearTextTouchListener implements android.view.View.OnTouchListener {

    final SearchView searchView;
    private final ArrayAdapter<String> history;

    ClearTextTouchListener(final SearchView searchView,
                           final ArrayAdapter<String> history) {
        this.searchView = searchView;
        this.history = history;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only ACTION_DOWN is examined, so the search fires on press. Every other event returns
        // false and is left to the text view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final Drawable[] drawables = ((TextView) v).getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
            // drawable.
            if (drawables != null && drawables.length > 2
                    && drawables[2] != null) {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final Rect bounds = drawables[2].getBounds();

                // The hit box is the drawable's width measured in from the right padding, over the
                // padded height. For example, a width of 400, a drawable 48 wide and a right
                // padding of 8 give x from 344 to 392.
                if (x >= v.getWidth() - bounds.width()
                        - v.getPaddingRight()
                        && x <= v.getWidth() - v.getPaddingRight()
                        && y >= v.getPaddingTop()
                        && y <= v.getHeight() - v.getPaddingBottom()) {
                    searchView.query = ((TextView) v).getText()
                            .toString();
                    if (searchView.query == null
                            || "".equals(searchView.query)) {
                        Toast.makeText(searchView.context,
                                R.string.hint_enter_phrase, Toast.LENGTH_SHORT)
                                .show();
                        // Returning false leaves the touch unconsumed, so the text view still gets
                        // it.
                        return false;
                    }
                    // A failed history insert is ignored so that it cannot stop the search.
                    try {
                        history.insert(
                                searchView.query, 0);
                    } catch (final Exception e) {
                    }
                    final InputMethodManager imm = (InputMethodManager) searchView.context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Clearing the cache drops the clicked results that SearchTask uses to choose
                    // a scroll position, so the new search starts with no scroll target.
                    Utils.clearObjectCache();
                    searchView.search();
                    return true;
                }
            }
        }
        return false;
    }
}
