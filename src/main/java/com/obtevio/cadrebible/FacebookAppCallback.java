package com.obtevio.cadrebible;

/**
 * Session callback for the menu-item path; publishes only when session.a() reports true.
 */
class FacebookAppCallback implements com.facebook.cc {
    final ReferenceActionModeCallback owner;

    FacebookAppCallback(ReferenceActionModeCallback referenceActionModeCallback) {
        owner = referenceActionModeCallback;
    }

    @Override
    public void a(com.facebook.bp session, com.facebook.ch state, Exception exception) {
        if (session.a()) {
            com.facebook.bb.c(session, owner.text, new AppResultHandler(this));
        }
    }
}
