package com.obtevio.cadrebible;

import android.view.View;

/**
 * Opens the verse picker for the main window, which is window 1.
 */
class PrimaryVerseClickListener implements View.OnClickListener {
    final MainActivity activity;

    PrimaryVerseClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Window 1 is the main window; the split window uses 2.
        activity.showVersePicker(MainActivity.mainBook, 1);
    }
}
