/*
 * Handles the reply to one deletion started by EvernoteSync.deleteNoteAt. On success it removes
 * the local record for that guid; on failure it logs the exception and adds it to the owner's
 * errors list.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.evernote.client.android.OnClientCallback;

class NoteDeleteCallback extends OnClientCallback<Integer> {
	final EvernoteSync owner;
	private final String[] deletedNoteGuids;
	private final int index;
	NoteDeleteCallback(EvernoteSync owner, String[] deletedNoteGuids, int index) {
		this.owner = owner;
		this.deletedNoteGuids = deletedNoteGuids;
		this.index = index;
	}
	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent", "Error while sending note deletions", exception);
		owner.errors.add(exception);
	}
	
	@Override
	public void onSuccess(Integer s) {
		PersonalDataStore.getInstance().deleteEvernoteItem(deletedNoteGuids[index]);
		
		int length = deletedNoteGuids.length;
	}
}
