/*
 * Calls refreshControls on the activity it was given, so that refresh can be posted to a Handler
 * as a Runnable.
 */
package com.obtevio.cadrebible;

/**
 * Posts a refresh of the activity's controls.
 */
class ControlsRefreshRunner implements Runnable {
    final MainActivity activity;

    ControlsRefreshRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshControls();
    }
}
