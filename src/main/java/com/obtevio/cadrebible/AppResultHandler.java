/*
 * Receives the result of a status post started by FacebookAppCallback and posts an AppResultToast
 * carrying it to the activity's handler, so the toast runs on that handler's thread.
 */
package com.obtevio.cadrebible;

class AppResultHandler implements com.facebook.StatusPostCallback {
    final FacebookAppCallback owner;

    AppResultHandler(FacebookAppCallback facebookAppCallback) {
        owner = facebookAppCallback;
    }

    @Override
    public void onResponse(com.facebook.StatusPostResponse result) {
        owner.owner.activity.handler.post(new AppResultToast(this, result));
    }
}
