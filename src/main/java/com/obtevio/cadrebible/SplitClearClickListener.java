/*
 * Clears the split window: resets the selected verse, cancels the window's in-flight populate
 * task, closes the split book and reloads the views.
 */
package com.obtevio.cadrebible;

import android.view.View;

class SplitClearClickListener implements View.OnClickListener {
    final MainActivity activity;

    SplitClearClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        MainActivity.selectedVerse = -1;
        // remove both fetches and unregisters the task, so a later lookup will not find the
        // cancelled one.
        final PopulateBookTask populateTask = activity.splitTasks
                .remove(MainActivity.splitWebView);
        if (populateTask != null) {
            populateTask.cancel(true);
        }
        if (MainActivity.splitBook != null) {
            MainActivity.splitBook.close();
        }
        activity.reloadViews();
    }
}
