/*
 * Wraps a single call to the activity's refreshControls in a Runnable, so the refresh can be
 * handed to code that runs Runnables later.
 */
package com.obtevio.cadrebible;

/**
 * Posts a refresh of the activity's controls.
 */
class PageProgressHideRunner implements Runnable {
    final MainActivity activity;

    PageProgressHideRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshControls();
    }
}
