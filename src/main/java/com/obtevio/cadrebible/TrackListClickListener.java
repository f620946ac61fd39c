/*
 * Builds a click listener that is bound to one window number at construction and opens that
 * window's track list through the activity.
 */
package com.obtevio.cadrebible;

import android.view.View;

/**
 * Lists the tracks of the audio book in a window (1 main, 2 split) when its track label is tapped.
 */
class TrackListClickListener implements View.OnClickListener {
    final MainActivity activity;
    private final int window;

    TrackListClickListener(final MainActivity activity, final int window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onClick(final View v) {
        // Both books are read from the static fields at click time, not at construction, and any
        // window number other than 2 shows the main book.
        activity.showTrackList(window == 2 ? MainActivity.splitBook : MainActivity.mainBook);
    }
}
