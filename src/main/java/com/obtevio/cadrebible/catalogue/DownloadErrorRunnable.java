/*
 * Posted to the UI handler when a download fails. It shows a toast with the exception message and
 * hides the owner's progress bar and spinner.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;
import android.widget.Toast;

class DownloadErrorRunnable implements Runnable {

    private final Exception e;
    final DownloadProgressListener listener;

    DownloadErrorRunnable(DownloadProgressListener listener, Exception e) {
        this.listener = listener;
        this.e = e;
    }

    public void run() {
        // The toast depends on webView being set, not on context; with no webView, no message
        // appears.
        if (listener.owner.webView != null) {
            Toast.makeText(listener.owner.context, "Error downloading book " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Each view is null-checked separately, so a missing one does not stop the other from
        // being hidden.
        if (listener.owner.progressBar != null) {
            listener.owner.progressBar.setVisibility(View.INVISIBLE);
        }
        if (listener.owner.spinner != null)
            listener.owner.spinner.setVisibility(View.INVISIBLE);
    }
}
