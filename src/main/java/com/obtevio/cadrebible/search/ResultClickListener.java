/*
 * On a tap in the results list, records the row's tag once in the shared object cache, dims that
 * row's text, and passes the item with the current query to the browser.
 */
package com.obtevio.cadrebible.search;

import android.view.View;
import android.widget.TextView;

import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;

/**
 * The callback for clicks in the ListView of search results.
 */
class ResultClickListener implements View.OnClickListener {

    final SearchView searchView;
    private final int color;

    /**
     * Creates a new ResultClickListener
     */
    protected ResultClickListener(final SearchView searchView, final int color) {
        this.searchView = searchView;
        this.color = color;
    }

    @Override
    public void onClick(final View view) {
        final ArrayList<Object> selectedItems = Utils
                .getObjectCache();
        // Each item enters the cache only once; SearchTask later scrolls to the cache's last
        // entry. Subtracting lowers the alpha byte, so an opaque 0xFF336699 becomes 0x80336699.
        if (!selectedItems.contains(view.getTag())) {
            selectedItems.add(view.getTag());
            ((TextView) view).setTextColor(color - 0x7F000000);
        }
        if (searchView.browser != null) {
            // Passage tags go to onPassageResult. Any other tag is cast to MarginNote and sent to
            // onLessonResult.
            if (view.getTag() instanceof Passage) {
                final Passage v = (Passage) view.getTag();
                searchView.browser.onPassageResult(searchView.query, v);
            } else {
                final MarginNote note = (MarginNote) view.getTag();
                searchView.browser.onLessonResult(searchView.query, note);
            }
        }
    }
}
