package com.obtevio.cadrebible;

/**
 * Forwards the publish result to the UI thread for the menu-item path.
 */
class AppResultHandler implements com.facebook.bf {
    final FacebookAppCallback owner;

    AppResultHandler(FacebookAppCallback facebookAppCallback) {
        owner = facebookAppCallback;
    }

    @Override
    public void a(com.facebook.bo result) {
        owner.owner.activity.handler.post(new AppResultToast(this, result));
    }
}
