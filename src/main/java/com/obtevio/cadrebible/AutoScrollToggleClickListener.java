/*
 * Flips auto-scrolling on each click and queues a content refresh; when scrolling is turned on, it
 * also posts one new scroll task to the activity's handler.
 */
package com.obtevio.cadrebible;

import android.view.View;

class AutoScrollToggleClickListener implements View.OnClickListener {
    final MainActivity activity;
    private Runnable autoScrollTask;

    AutoScrollToggleClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        MainActivity.autoScrolling = !MainActivity.autoScrolling;
        activity.handler.post(new ContentRefreshTask(this));
        if (MainActivity.autoScrolling) {
            // Drops any earlier task still in the queue, so repeated toggles post only one new
            // task.
            activity.handler.removeCallbacks(autoScrollTask);
            autoScrollTask = new AutoScrollTask(this);
            activity.handler.post(autoScrollTask);
        }
    }
}
