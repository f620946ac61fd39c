/*
 * Opens the verse picker for the split window's book, passing 2 as the window number, as the other
 * split-window actions do.
 */
package com.obtevio.cadrebible;

import android.view.View;

class SplitVersePickerClickListener implements View.OnClickListener {
    final MainActivity activity;

    SplitVersePickerClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.showVersePicker(MainActivity.splitBook, 2);
    }
}
