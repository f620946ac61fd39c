/*
 * Stand-in for the Facebook SDK's session (obfuscated name bp), written for this project (the SDK
 * is not served). Only the members the project calls are here. There is no login: the session
 * opens at once for a local stand-in user.
 */
package com.facebook;

import android.app.Activity;

/**
 * The active session; a(activity, allowLoginUi, callback) opens it and a() reports whether it is
 * open.
 */
public class bp {

	private static bp active;

	private ch state = ch.CLOSED;

	/**
	 * Opens the active session for the local stand-in user and tells the callback at once.
	 */
	public static bp a(Activity activity, boolean allowLoginUi, cc callback) {
		if (active == null)
			active = new bp();
		active.state = ch.OPENED;
		if (callback != null)
			callback.a(active, active.state, null);
		return active;
	}

	public boolean a() {
		return state == ch.OPENED;
	}
}
