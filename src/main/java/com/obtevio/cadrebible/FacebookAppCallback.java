/*
 * Handles the Facebook menu item: once the session is open, it posts the action-mode text as a
 * status, and AppResultHandler receives the response.
 */
package com.obtevio.cadrebible;

/**
 * Session callback for the menu-item path; publishes only when session.isOpen() reports true.
 */
class FacebookAppCallback implements com.facebook.SessionStateCallback {
    final ReferenceActionModeCallback owner;

    FacebookAppCallback(ReferenceActionModeCallback referenceActionModeCallback) {
        owner = referenceActionModeCallback;
    }

    @Override
    public void onStateChanged(com.facebook.Session session, com.facebook.SessionState state, Exception exception) {
        // Any other state change, including one that arrives with an exception, posts nothing.
        if (session.isOpen()) {
            com.facebook.StatusPostRequest.post(session, owner.text, new AppResultHandler(this));
        }
    }
}
