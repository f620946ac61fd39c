/*
 * Handles the sync-state reply at the start of an Evernote sync. Success moves straight on to
 * fetching updates. A failure while the static initialized flag is set clears the flag, logs out
 * and tries to sign in again once; otherwise the failure goes to the listener.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.SyncState;

class SyncStartStateCallback extends OnClientCallback<SyncState> {

	final EvernoteSync agent;
	
	SyncStartStateCallback(EvernoteSync agent) {
		this.agent = agent;
	}
	
	/**
	 * Successful sync-state lookup always leads to fetching updates; the returned state itself is
	 * ignored.
	 */
	public void onSyncState(SyncState syncState) {
		agent.fetchUpdates();
	}

    @Override
    public void onException(Exception exception) {
        Log.e("EvernoteAgent.getSyncState", "Cannot get sync state", exception);
        // Clearing the flag first means a second failure after signing in again goes to the
        // listener instead of looping.
        if (EvernoteSync.initialized) {
            EvernoteSync.initialized = false;
            try {
                agent.session.logOut(agent.context);
                agent.authenticate();
            }
            catch (Exception ex) {
                // The original sync-state exception is reported here, not the logout or sign-in
                // error ex.
                if (agent.listener != null)
                    agent.listener.onSyncFailed(exception);
            }
        }
        else {
            if (agent.listener != null)
                agent.listener.onSyncFailed(exception);
        }
    }

	@Override
	public void onSuccess(SyncState data) {
		onSyncState(data);
	}
}
