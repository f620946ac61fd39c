/*
 * Opens the verse picker for the book held in MainActivity.mainBook, passing 1.
 */
package com.obtevio.cadrebible;

import android.view.View;

/**
 * Listener for the verse picker button
 */
class VersePickerListener implements View.OnClickListener {
    final MainActivity activity;

    VersePickerListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.showVersePicker(MainActivity.mainBook, 1);
    }
}
