/*
 * Looks through the account's notebooks for the one named CadreBible Notes and stores its GUID on
 * the agent. If none is found, it asks Evernote to create the notebook and continues in
 * NotebookCreateCallback; otherwise it calls the agent's fetchUpdates directly. Listing errors go
 * to the agent's listener.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;

import java.util.List;

class NotebookListCallback extends OnClientCallback<List<Notebook> > {

	final SyncProcessor owner;
	
	NotebookListCallback(SyncProcessor owner) {
		this.owner = owner;
	}
	
	public void onNotebooksListed(List<Notebook> books) {
		if (books != null) {
			for (Notebook book:books) {
				if (book.getName().equals("CadreBible Notes")) {
					// If several notebooks share the name, the last one in the list wins.
					owner.agent.notebookGuid = book.getGuid();
				}
			}
		}
		// This is also true when books is null, so the notebook is then created.
		if (owner.agent.notebookGuid == null) {
			Notebook book = new Notebook();
			book.setName("CadreBible Notes");
			owner.agent.noteStoreClient.createNotebook(book, new NotebookCreateCallback(this));
		}
		else {
			owner.agent.fetchUpdates();
		}
	}

	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent", "Error while listing notebooks", exception);
		if (owner.agent.listener != null)
			owner.agent.listener.onSyncFailed(exception);		
	}

	@Override
	public void onSuccess(List<Notebook> data) {
		onNotebooksListed(data);
	}
}
