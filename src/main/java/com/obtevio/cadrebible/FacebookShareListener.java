/*
 * Handles the Facebook button: opens the active session with a FacebookPublishCallback, which
 * posts the text once the session opens, then closes the action mode without waiting for the post.
 */
package com.obtevio.cadrebible;

import android.view.View;

class FacebookShareListener implements View.OnClickListener {
    final ReferenceActionModeCallback owner;

    FacebookShareListener(ReferenceActionModeCallback referenceActionModeCallback) {
        owner = referenceActionModeCallback;
    }

    @Override
    public void onClick(View v) {
        com.facebook.Session.openActive(owner.activity, true, new FacebookPublishCallback(this));
        if (MainActivity.actionMode != null) MainActivity.actionMode.finish();
    }
}
