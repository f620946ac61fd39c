/*
 * When run, rebuilds the activity's views through reloadViews.
 */
package com.obtevio.cadrebible;

class ReloadRunner implements Runnable {
    final MainActivity activity;

    ReloadRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.reloadViews();
    }
}
