/*
 * Callbacks a Drive sync reports through: completion, failure with its exception, or cancellation.
 */
package com.obtevio.cadrebible.backup;

public interface DriveSyncListener {

	public abstract void onDriveSyncDone();

	public abstract void onDriveSyncFailed(Exception error);

	public abstract void onDriveSyncCancelled();
}
