package com.obtevio.cadrebible;

/**
 * Session callback for the button path; publishes only when session.a() reports true.
 */
class FacebookPublishCallback implements com.facebook.cc {
    final FacebookShareListener owner;

    FacebookPublishCallback(FacebookShareListener facebookShareListener) {
        owner = facebookShareListener;
    }

    @Override
    public void a(com.facebook.bp session, com.facebook.ch state, Exception exception) {
        if (session.a()) {
            com.facebook.bb.c(session, owner.owner.text, new PublishResultHandler(this));
        }
    }
}
