/*
 * Stand-in for the Facebook SDK's request, written for this project (the SDK
 * is not served). Only the members the project calls are here. Nothing is sent anywhere: a status
 * post is recorded in posted.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Status update requests; post(session, text, callback) posts the text for the session's user.
 */
public class StatusPostRequest {

	/**
	 * The texts posted in this process, oldest first.
	 */
	public static final List<String> posted = new ArrayList<String>();

	/**
	 * Records the text and answers the callback at once; it fails when the session is not open.
	 */
	public static void post(Session session, String text, StatusPostCallback callback) {
		StatusPostResponse response;
		if (session != null && session.isOpen()) {
			synchronized (posted) {
				posted.add(text);
			}
			response = new StatusPostResponse(null);
		} else {
			response = new StatusPostResponse(new IllegalStateException("Session is not open"));
		}
		if (callback != null)
			callback.onResponse(response);
	}
}
