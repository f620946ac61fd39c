/*
 * Clears the main window: resets the selected verse, cancels the window's in-flight populate task,
 * closes the main book and reloads the views.
 */
package com.obtevio.cadrebible;

import android.view.View;

class PrimaryClearClickListener implements View.OnClickListener {
    final MainActivity activity;

    PrimaryClearClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        MainActivity.selectedVerse = -1;
        final PopulateBookTask populateTask = activity.mainTasks
                .remove(MainActivity.mainWebView);
        if (populateTask != null) {
            populateTask.cancel(true);
        }
        if (MainActivity.mainBook != null) {
            MainActivity.mainBook.close();
        }
        activity.reloadViews();
    }
}
