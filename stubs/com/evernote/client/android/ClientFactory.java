/*
 * Stand-in for the Evernote Android client SDK's ClientFactory, written for this project (the SDK
 * is not served). Only the members the project calls are here.
 */
package com.evernote.client.android;

/**
 * Makes note store clients for a session; every client works on the same in-memory store.
 */
public class ClientFactory {

	private final EvernoteSession session;

	ClientFactory(EvernoteSession session) {
		this.session = session;
	}

	/**
	 * Fails when the session is not logged in, as a client without a token could not connect.
	 */
	public AsyncNoteStoreClient createNoteStoreClient() throws IllegalStateException {
		if (!session.isLoggedIn())
			throw new IllegalStateException("Not logged in to Evernote");
		// All clients share one in-memory store instead of the account's note store.
		return new AsyncNoteStoreClient(StandInNoteStore.getInstance());
	}
}
