/*
 * Receives the outcome of an Evernote sync: finished, or failed with the exception.
 */
package com.obtevio.cadrebible.backup;

public interface SyncListener {

	public abstract void onSyncFinished();

	public abstract void onSyncFailed(Exception error);

}
