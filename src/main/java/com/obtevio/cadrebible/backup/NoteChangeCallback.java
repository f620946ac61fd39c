/*
 * Handles the result of sending a changed note to Evernote. On success, the local item at the
 * stored index of the shared list is linked to the returned note's GUID in PersonalDataStore. On
 * failure, the exception is logged and added to the agent's errors list, and no listener is
 * notified.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Note;

import java.util.List;

class NoteChangeCallback extends OnClientCallback<Note> {

	final EvernoteSync agent;
	private final List items;
	private final int index;
	
	NoteChangeCallback(EvernoteSync agent, List cache, int tagIndex) {
		this.agent = agent;
		items = cache;
		index = tagIndex;
	}
	
	public void onNoteChanged(Note note) {
		PersonalDataStore.getInstance().insertEvernoteItem(items.get(index), note.getGuid());
		items.size();
	}

	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent", "Error while sending note changes", exception);
		agent.errors.add(exception);
	}

	@Override
	public void onSuccess(Note data) {
		onNoteChanged(data);
	}
}
