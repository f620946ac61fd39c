package com.obtevio.cadrebible;

/**
 * Session callback for the button path; publishes only when session.isOpen() reports true.
 */
class FacebookPublishCallback implements com.facebook.SessionStateCallback {
    final FacebookShareListener owner;

    FacebookPublishCallback(FacebookShareListener facebookShareListener) {
        owner = facebookShareListener;
    }

    @Override
    public void onStateChanged(com.facebook.Session session, com.facebook.SessionState state, Exception exception) {
        if (session.isOpen()) {
            com.facebook.StatusPostRequest.post(session, owner.owner.text, new PublishResultHandler(this));
        }
    }
}
