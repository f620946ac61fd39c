package com.obtevio.cadrebible;

/**
 * Posts a refresh of the activity's controls.
 */
class ProgressHideRunner2 implements Runnable {
    final MainActivity activity;

    ProgressHideRunner2(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshControls();
    }
}
