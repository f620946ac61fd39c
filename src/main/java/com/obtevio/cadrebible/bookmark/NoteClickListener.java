package com.obtevio.cadrebible.bookmark;

import android.view.View;

/**
 * Reports the tapped row's Tag, taken from the view tag set by NoteAdapter.
 */
class NoteClickListener implements View.OnClickListener {

    final NoteAdapter adapter;

    NoteClickListener(final NoteAdapter adapter) {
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
