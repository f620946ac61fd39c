/*
 * Shows unpack progress on the owner's spinner as its upper half, after hiding the progress bar.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class SecondHalfProgressRunnable implements Runnable {

    private final float progress;
    final DownloadProgressListener listener;

    SecondHalfProgressRunnable(DownloadProgressListener listener, float progress) {
        this.listener = listener;
        this.progress = progress;
    }

    public void run() {
        listener.owner.progressBar.setVisibility(View.INVISIBLE);
        listener.owner.spinner.setVisibility(View.VISIBLE);
        // Maps progress 0..1 onto 50..100, e.g. 0.4 gives 50 + 20 = 70.
        listener.owner.spinner.setProgress(50 + (int)(progress * 50));
    }
}
