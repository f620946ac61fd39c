/*
 * Handles the sync-state reply at the end of an Evernote sync. On success it saves the server's
 * update count and current time to the preferences and then tells the user that the sync is done.
 * On failure it logs the error and shows the message from the exception. In both cases the text
 * goes through the owner's showMessage.
 */
package com.obtevio.cadrebible.backup;

import android.content.SharedPreferences;
import android.util.Log;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.SyncState;

class SyncFinishStateCallback extends OnClientCallback<SyncState> {
	final EvernoteSync owner;
	SyncFinishStateCallback(EvernoteSync owner) {
		this.owner = owner;
	}
	
	@Override
	public void onSuccess(SyncState syncState) {
		SharedPreferences.Editor se = Utils.getPreferences().edit();
				
		// Stores the server's update count as the starting point for the next filtered chunk
		// request.
		se.putInt("EvernoteLastUpdateCount", syncState.getUpdateCount());
		// The server's current time is kept alongside the count, so both describe the same moment.
		se.putLong("EvernoteLastUpdateTime", syncState.getCurrentTime());
		// commit writes synchronously, so the values are stored before the done message appears.
		se.commit();

		// The completion dialog is shown through the owner's main-thread handler, since this
		// callback may run elsewhere.
		owner.showMessage(owner.context.getString(R.string.default_done), owner.context.getString(R.string.evernote_done));
	}

	@Override
	public void onException(Exception exception) {
		// The full exception goes to the log, while the user sees only its message text.
		Log.e("EvernoteAgent.finish", "Cannot get sync state", exception);
		owner.showMessage(owner.context.getString(R.string.evernote_error), 
				owner.context.getString(R.string.evernote_finish_error) + " (" + exception.getMessage() + ")");
	}
}
