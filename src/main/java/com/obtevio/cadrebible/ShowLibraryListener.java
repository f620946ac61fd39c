/*
 * Opens the library by calling MainActivity.showLibrary with 1 and false, whichever view was
 * clicked.
 */
package com.obtevio.cadrebible;

import android.view.View;

/**
 * Listener for the library button
 */
class ShowLibraryListener implements View.OnClickListener {
    final MainActivity activity;

    ShowLibraryListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.showLibrary(1, false);
    }
}
