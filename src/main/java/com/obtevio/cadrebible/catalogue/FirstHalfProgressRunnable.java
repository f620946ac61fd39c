/*
 * Shows download progress on the owner's spinner as its lower half, after hiding the progress bar.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class FirstHalfProgressRunnable implements Runnable {

    private final float progress;
    final DownloadProgressListener listener;

    FirstHalfProgressRunnable(DownloadProgressListener listener, float progress) {
        this.listener = listener;
        this.progress = progress;
    }

    public void run() {
        listener.owner.progressBar.setVisibility(View.INVISIBLE);
        listener.owner.spinner.setVisibility(View.VISIBLE);
        // Maps progress 0..1 onto 0..50 with truncation, e.g. 0.5 gives 25 and 0.33 gives 16.
        listener.owner.spinner.setProgress((int)(progress * 50));
    }
}
