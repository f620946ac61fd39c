/*
 * Reloads the activity's views, reaching the activity through the listener that posted it.
 */
package com.obtevio.cadrebible;

class SplitWindowRunner implements Runnable {
    final SplitWindowClickListener parent;

    SplitWindowRunner(final SplitWindowClickListener splitWindowClickListener) {
        parent = splitWindowClickListener;
    }

    @Override
    public void run() {
        parent.activity.reloadViews();
    }
}
