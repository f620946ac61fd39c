/*
 * When run, refreshes the activity's controls; it holds no state besides the activity.
 */
package com.obtevio.cadrebible;

class ContentRefreshRunner implements Runnable {
    final MainActivity activity;

    ContentRefreshRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshControls();
    }
}
