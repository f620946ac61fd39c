package com.obtevio.cadrebible;

/**
 * Posts a refresh of the activity's controls.
 */
class ContentRefreshRunner2 implements Runnable {
    final MainActivity activity;

    ContentRefreshRunner2(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshControls();
    }
}
