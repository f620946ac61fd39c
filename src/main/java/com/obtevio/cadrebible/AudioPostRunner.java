/*
 * Posted after each play or pause toggle; when run, it asks the activity to refresh its controls.
 */
package com.obtevio.cadrebible;

class AudioPostRunner implements Runnable {
    final AudioPlayClickListener parent;

    AudioPostRunner(final AudioPlayClickListener audioPlayClickListener) {
        parent = audioPlayClickListener;
    }

    @Override
    public void run() {
        parent.activity.refreshControls();
    }
}
