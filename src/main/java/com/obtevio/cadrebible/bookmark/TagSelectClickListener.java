/*
 * Tap handler for the name text in a TagRowAdapter row. One instance is made per inflated row, and
 * it reads the current Tag when clicked.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

/**
 * Reports the tapped row's Tag, taken from the view tag set by TagRowAdapter.
 */
class TagSelectClickListener implements View.OnClickListener {

    final TagRowAdapter adapter;

    TagSelectClickListener(final TagRowAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (this.adapter.panel.callback != null) {
            // Skipped when the panel has no callback.
            this.adapter.panel.callback.onTagSelected((Tag) v.getTag());
        }

    }
}
