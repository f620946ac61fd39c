/*
 * Completion callback for fetching sync chunks: called once when all chunks are in, or with the
 * error.
 */
package com.obtevio.cadrebible.backup;

interface SyncCallback {

	public abstract void onDone();

	public abstract void onError(Exception error);

}
