/*
 * Stand-in for the Evernote Android client SDK's OnClientCallback, written for this project
 * (the SDK is not served). Only the members the project calls are here.
 */
package com.evernote.client.android;

/**
 * Receives the answer of one AsyncNoteStoreClient call on the main thread: the result, or the
 * exception that stopped it.
 */
public abstract class OnClientCallback<T> {

	public abstract void onSuccess(T data);

	public abstract void onException(Exception exception);
}
