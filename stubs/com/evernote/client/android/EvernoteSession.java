/*
 * Stand-in for the Evernote Android client SDK's EvernoteSession, written for this project (the
 * SDK is not served). Only the members the project calls are here. There is no OAuth: authenticate
 * logs in at once with a local token, and the note store is the in-memory StandInNoteStore.
 */
package com.evernote.client.android;

import android.content.Context;

/**
 * One session per process. It holds the login state and hands out note store clients.
 */
public class EvernoteSession {

	/**
	 * The service the session talks to; the stand-in always uses its local store.
	 */
	public enum EvernoteService {
		PRODUCTION
	}

	private static EvernoteSession instance;

	private final String consumerKey;
	private String authToken;
	private final ClientFactory clientFactory;

	private EvernoteSession(String consumerKey) {
		this.consumerKey = consumerKey;
		this.clientFactory = new ClientFactory(this);
	}

	/**
	 * context, consumerSecret and service are unused here, whereas the SDK uses the secret and
	 * service for OAuth and to pick the server.
	 */
	public static synchronized EvernoteSession getInstance(Context context, String consumerKey,
			String consumerSecret, EvernoteService service) {
		if (instance == null)
			instance = new EvernoteSession(consumerKey);
		return instance;
	}

	public synchronized boolean isLoggedIn() {
		return authToken != null;
	}

	public synchronized String getAuthToken() {
		return authToken;
	}

	/**
	 * Logs in at once with a local token; no login page is shown.
	 */
	public synchronized void authenticate(Context context) {
		authToken = "local-" + consumerKey;
	}

	public synchronized void logOut(Context context) {
		authToken = null;
	}

	public ClientFactory getClientFactory() {
		return clientFactory;
	}
}
