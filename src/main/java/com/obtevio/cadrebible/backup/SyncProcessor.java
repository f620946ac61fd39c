/*
 * Runs once all sync chunks are gathered and drives the rest of the Evernote sync. It looks for
 * the app's notebook GUID in the chunks, or asks Evernote for the notebook list when it is not
 * found. With a GUID, it merges every downloaded tag into the store, fetches content for the notes
 * in that notebook, and applies expunges. It then pushes local tags, margin notes and deletions,
 * and calls finishSync. The agent's updateCount is the shared index for each phase and is reset to
 * zero before each one.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SyncProcessor implements SyncCallback {

	final EvernoteSync agent;
	
	SyncProcessor(EvernoteSync agent) {
		this.agent = agent;
	}
	
	@Override
	public void onDone() {
		// first process notebooks
		for (SyncChunk chunk:agent.syncChunks) {
			// Once a GUID is set, later chunks are not searched.
			if (agent.notebookGuid == null) {
				List<Notebook> notebooks = chunk.getNotebooks();
				if (notebooks != null) {
					for (Notebook book:notebooks) {
						if (book.getName().equals("CadreBible Notes")) {
							agent.notebookGuid = book.getGuid();
						}
					}
				}
			}
		}
		// might have to create it
		if (agent.notebookGuid == null)
			agent.noteStoreClient.listNotebooks(new NotebookListCallback(this));
		// If the GUID is still unknown, the listing request is the only work done here;
		// NotebookListCallback resumes the sync through fetchUpdates.
		if (agent.notebookGuid != null) {
			List<Tag> tagCache = new ArrayList<Tag>();
			List<Note> noteCache = new ArrayList<Note>();
			// second pass is for tags and notes
			for (SyncChunk chunk:agent.syncChunks) {
				// Tags are taken from every chunk, while notes are kept only if they belong to the
				// app's notebook.
				List<Tag> tags = chunk.getTags();
				if (tags != null) {
					for (Tag tag:tags) {
						tagCache.add(tag);
					}
				}
				List<Note> notes = chunk.getNotes();
				if (notes != null) {
					for (Note note:notes) {
						if (note.getNotebookGuid().equals(agent.notebookGuid)) {
							noteCache.add(note);
						}
					}
				}
			}
			// merge those tags
			for (Tag tag:tagCache) {
				// A GUID already linked to a local Tag renames that tag; otherwise a new local tag
				// is inserted and linked to the GUID.
				Object item = PersonalDataStore.getInstance().getItemByGuid(tag.getGuid());
				if (item != null && item instanceof com.obtevio.cadrebible.bookmark.Tag) {
					com.obtevio.cadrebible.bookmark.Tag local = (com.obtevio.cadrebible.bookmark.Tag)item;
					local.setName(tag.getName());
					PersonalDataStore.getInstance().updateTag(local);
				}
				else {
					com.obtevio.cadrebible.bookmark.Tag local = new com.obtevio.cadrebible.bookmark.Tag();
					local.setName(tag.getName());
					PersonalDataStore.getInstance().insertTag(local);
					PersonalDataStore.getInstance().insertEvernoteItem(local, tag.getGuid());
				}
			}
			// and finally update the notes
			agent.updateCount = 0;
			while (agent.updateCount < noteCache.size()) {
				synchronized (this) {
					// The counter is incremented after it is passed, so calls get indices 0, 1, 2;
					// with three notes the loop stops when updateCount reaches 3.
					agent.fetchNoteContent(noteCache, agent.updateCount++);
				}
			}
			// Expunges are applied after downloaded notes are handed to the agent and before local
			// changes are pushed.
			agent.applyExpunged();
			
			// now push the local changes to Evernote
			// first get the tags
			agent.updateCount = 0;
			// Every local tag, and then every margin note, is pushed by its list index, in the
			// same way as the note fetch.
			List localTags = Arrays.asList(PersonalDataStore.getInstance().getAllTags());
			while (agent.updateCount < localTags.size()) {
				synchronized (this) {
					agent.pushTag(localTags, agent.updateCount++);
				}
			}
			// and notes
			agent.updateCount = 0;
			List localNotes = Arrays.asList(PersonalDataStore.getInstance().getMarginNotes());
			while (agent.updateCount < localNotes.size()) {
				synchronized (this) {
					agent.pushNote(localNotes, agent.updateCount++);
				}
			}
			agent.updateCount = 0;
			// GUIDs of deleted margin notes are sent last, just before finishSync.
			String[] deletedIds = PersonalDataStore.getInstance().getDeletedEvernoteGuids("MarginNote");
			while (agent.updateCount < deletedIds.length) {
				synchronized (this) {
					agent.deleteNoteAt(deletedIds, agent.updateCount++);
				}
			}
					
			// finally finish 
			agent.finishSync();
		}
	}

	@Override
	public void onError(Exception error) {
		Log.e("EvernoteAgent", "Error while doing sync", error);
		if (agent.listener != null)
			agent.listener.onSyncFailed(error);
	}
}
