/*
 * Receives the status-post result from FacebookPublishCallback and posts a PublishResultToast to
 * the activity's handler, which it reaches through the chain of owner fields.
 */
package com.obtevio.cadrebible;

class PublishResultHandler implements com.facebook.StatusPostCallback {
    final FacebookPublishCallback owner;

    PublishResultHandler(FacebookPublishCallback facebookPublishCallback) {
        owner = facebookPublishCallback;
    }

    @Override
    public void onResponse(com.facebook.StatusPostResponse result) {
        owner.owner.owner.activity.handler
                .post(new PublishResultToast(this, result));
    }
}
