/*
 * A response callback whose three methods do nothing, so errors, progress updates and responses
 * passed to it are dropped.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.util.ResponseCallback;

class NoopProgressListener implements ResponseCallback {
    final MainActivity activity;

    NoopProgressListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(final Exception error) {
    }

    @Override
    public void onProgress(final float progress) {
    }

    @Override
    public void onResponseReceived(final String[] parameters) {
    }
}
