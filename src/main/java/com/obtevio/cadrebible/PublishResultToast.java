/*
 * Runs on the activity's handler and shows a long success toast when the status post reports no
 * error; an error shows nothing.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class PublishResultToast implements Runnable {
    final PublishResultHandler owner;

    private final com.facebook.StatusPostResponse response;

    PublishResultToast(PublishResultHandler publishResultHandler,
                       com.facebook.StatusPostResponse response) {
        owner = publishResultHandler;
        this.response = response;
    }

    @Override
    public void run() {
        // A null value from response.getError() counts as success.
        if (response.getError() == null) {
            // The owner chain runs from PublishResultHandler through FacebookPublishCallback and
            // FacebookShareListener to the ReferenceActionModeCallback that holds the activity.
            Toast.makeText(owner.owner.owner.owner.activity,
                    R.string.share_success, Toast.LENGTH_LONG).show();
        }
    }
}
