/*
 * When run, only asks the activity to refresh its controls; it holds no other state.
 */
package com.obtevio.cadrebible;

class MainRefreshRunner implements Runnable {
    final MainActivity activity;

    MainRefreshRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshControls();
    }
}
