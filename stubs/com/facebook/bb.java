/*
 * Stand-in for the Facebook SDK's request (obfuscated name bb), written for this project (the SDK
 * is not served). Only the members the project calls are here. Nothing is sent anywhere: a status
 * post is recorded in posted.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Status update requests; c(session, text, callback) posts the text for the session's user.
 */
public class bb {

	/**
	 * The texts posted in this process, oldest first.
	 */
	public static final List<String> posted = new ArrayList<String>();

	/**
	 * Records the text and answers the callback at once; it fails when the session is not open.
	 */
	public static void c(bp session, String text, bf callback) {
		bo response;
		if (session != null && session.a()) {
			synchronized (posted) {
				posted.add(text);
			}
			response = new bo(null);
		} else {
			response = new bo(new IllegalStateException("Session is not open"));
		}
		if (callback != null)
			callback.a(response);
	}
}
