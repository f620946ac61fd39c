/*
 * Handles creation of the notebook that NotebookListCallback requested. Success resumes the sync
 * by calling the agent's fetchUpdates, reached through the owner chain. Failure is logged and
 * reported to the agent's listener.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;

class NotebookCreateCallback extends OnClientCallback<Notebook> {

	final NotebookListCallback owner;
	
	NotebookCreateCallback(NotebookListCallback owner) {
		this.owner = owner;
	}
	
	public void onNotebookCreated(Notebook book) {
		// The new notebook's GUID is not stored here.
		owner.owner.agent.fetchUpdates();		
	}

	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent", "Error while creating notebook", exception);
		if (owner.owner.agent.listener != null)
			owner.owner.agent.listener.onSyncFailed(exception);		
	}

	@Override
	public void onSuccess(Notebook data) {
		onNotebookCreated(data);
	}
}
