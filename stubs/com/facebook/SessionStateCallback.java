/*
 * Stand-in for the Facebook SDK's session status callback, written for this
 * project (the SDK is not served). Only the members the project calls are here.
 */
package com.facebook;

/**
 * Told when a session changes state: onStateChanged(session, state, error).
 */
public interface SessionStateCallback {

	void onStateChanged(Session session, SessionState state, Exception exception);
}
