/*
 * Stand-in for the Facebook SDK's session, written for this project (the SDK
 * is not served). Only the members the project calls are here. There is no login: the session
 * opens at once for a local stand-in user.
 */
package com.facebook;

import android.app.Activity;

/**
 * The active session; openActive(activity, allowLoginUi, callback) opens it and isOpen() reports whether it is
 * open.
 */
public class Session {

	private static Session active;

	private SessionState state = SessionState.CLOSED;

	/**
	 * Opens the active session for the local stand-in user and tells the callback at once.
	 */
	public static Session openActive(Activity activity, boolean allowLoginUi, SessionStateCallback callback) {
		if (active == null)
			active = new Session();
		active.state = SessionState.OPENED;
		if (callback != null)
			callback.onStateChanged(active, active.state, null);
		return active;
	}

	public boolean isOpen() {
		return state == SessionState.OPENED;
	}
}
