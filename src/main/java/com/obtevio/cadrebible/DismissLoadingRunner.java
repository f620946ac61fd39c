/*
 * When run, it only calls the activity's control refresh and holds no other state.
 */
package com.obtevio.cadrebible;

class DismissLoadingRunner implements Runnable {
    final MainActivity activity;

    DismissLoadingRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshControls();
    }
}
