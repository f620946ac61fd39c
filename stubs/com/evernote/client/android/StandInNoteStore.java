/*
 * Part of the stand-in for the Evernote Android client SDK, written for this project (the SDK and
 * the Evernote service are not used). It plays the Evernote server's note store.
 */
package com.evernote.client.android;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One account's notes, tags and notebooks, kept in memory for the life of the process. Every
 * change takes the next update sequence number, so a client that syncs from its last update count
 * gets what other clients (another device) changed since. Deleting a note removes it at once and
 * reports it as expunged; there is no trash.
 */
class StandInNoteStore {

	private static StandInNoteStore instance;

	private int updateCount = 0;
	private final Map<String, Note> notes = new LinkedHashMap<String, Note>();
	private final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
	private final Map<String, Notebook> notebooks = new LinkedHashMap<String, Notebook>();
	private final Map<String, Integer> expungedNotes = new LinkedHashMap<String, Integer>();

	static synchronized StandInNoteStore getInstance() {
		if (instance == null)
			instance = new StandInNoteStore();
		return instance;
	}

	synchronized SyncState getSyncState() {
		// fullSyncBefore is always 0 here, so a client is never told to run a full sync.
		return new SyncState(System.currentTimeMillis(), 0, updateCount);
	}

	/**
	 * Entries changed after afterUSN, oldest first, at most maxEntries of them. The chunk's high
	 * USN is that of the last entry given, or the update count once nothing is left.
	 */
	synchronized SyncChunk getFilteredSyncChunk(int afterUSN, int maxEntries, SyncChunkFilter filter) {
		TreeMap<Integer, Object> changed = new TreeMap<Integer, Object>();
		for (Note n : notes.values())
			if (n.getUpdateSequenceNum() > afterUSN) changed.put(n.getUpdateSequenceNum(), n);
		for (Tag t : tags.values())
			if (t.getUpdateSequenceNum() > afterUSN) changed.put(t.getUpdateSequenceNum(), t);
		for (Notebook b : notebooks.values())
			if (b.getUpdateSequenceNum() > afterUSN) changed.put(b.getUpdateSequenceNum(), b);
		for (Map.Entry<String, Integer> e : expungedNotes.entrySet())
			if (e.getValue() > afterUSN) changed.put(e.getValue(), e.getKey());

		SyncChunk chunk = new SyncChunk(System.currentTimeMillis(), updateCount);
		chunk.setChunkHighUSN(updateCount);
		int count = 0;
		for (Map.Entry<Integer, Object> e : changed.entrySet()) {
			if (count++ >= maxEntries) break;
			chunk.setChunkHighUSN(e.getKey());
			Object item = e.getValue();
			if (item instanceof Note) {
				if (filter.isIncludeNotes()) {
					Note copy = ((Note) item).deepCopy();
					// Content comes through getNoteContent, as from the real service.
					copy.unsetContent();
					if (!filter.isIncludeNoteAttributes())
						copy.unsetAttributes();
					chunk.addToNotes(copy);
				}
			} else if (item instanceof Tag) {
				if (filter.isIncludeTags())
					chunk.addToTags(((Tag) item).deepCopy());
			} else if (item instanceof Notebook) {
				if (filter.isIncludeNotebooks())
					chunk.addToNotebooks(((Notebook) item).deepCopy());
			} else if (filter.isIncludeExpunged()) {
				chunk.addToExpungedNotes((String) item);
			}
		}
		return chunk;
	}

	synchronized String getNoteContent(String guid) throws EDAMNotFoundException {
		return findNote(guid).getContent();
	}

	synchronized Note createNote(Note note) {
		// Content is stored as given, with no ENML check, and no notebook is assigned; the
		// Evernote service validates the ENML and puts a note without a notebook in the default
		// one.
		Note stored = note.deepCopy();
		stored.setGuid(UUID.randomUUID().toString());
		long now = System.currentTimeMillis();
		if (!stored.isSetCreated())
			stored.setCreated(now);
		stored.setUpdated(now);
		stored.setActive(true);
		stored.setUpdateSequenceNum(++updateCount);
		notes.put(stored.getGuid(), stored);
		return copyWithoutContent(stored);
	}

	synchronized Note updateNote(Note note) throws EDAMNotFoundException {
		Note old = findNote(note.getGuid());
		Note stored = note.deepCopy();
		if (!stored.isSetContent())
			stored.setContent(old.getContent());
		stored.setCreated(old.getCreated());
		stored.setUpdated(System.currentTimeMillis());
		stored.setActive(true);
		stored.setUpdateSequenceNum(++updateCount);
		notes.put(stored.getGuid(), stored);
		return copyWithoutContent(stored);
	}

	synchronized int deleteNote(String guid) throws EDAMNotFoundException {
		findNote(guid);
		notes.remove(guid);
		expungedNotes.put(guid, ++updateCount);
		return updateCount;
	}

	synchronized Tag createTag(Tag tag) {
		// A tag name already in use is accepted here; the service rejects it with a data conflict.
		Tag stored = tag.deepCopy();
		stored.setGuid(UUID.randomUUID().toString());
		stored.setUpdateSequenceNum(++updateCount);
		tags.put(stored.getGuid(), stored);
		return stored.deepCopy();
	}

	synchronized int updateTag(Tag tag) throws EDAMNotFoundException {
		if (tag.getGuid() == null || !tags.containsKey(tag.getGuid()))
			throw notFound("Tag.guid");
		Tag stored = tag.deepCopy();
		stored.setUpdateSequenceNum(++updateCount);
		tags.put(stored.getGuid(), stored);
		return updateCount;
	}

	synchronized List<Notebook> listNotebooks() {
		List<Notebook> list = new ArrayList<Notebook>();
		for (Notebook b : notebooks.values())
			list.add(b.deepCopy());
		return list;
	}

	synchronized Notebook createNotebook(Notebook notebook) {
		// A duplicate notebook name is accepted too, where the service reports a data conflict.
		Notebook stored = notebook.deepCopy();
		stored.setGuid(UUID.randomUUID().toString());
		stored.setUpdateSequenceNum(++updateCount);
		notebooks.put(stored.getGuid(), stored);
		return stored.deepCopy();
	}

	private Note findNote(String guid) throws EDAMNotFoundException {
		Note note = guid != null ? notes.get(guid) : null;
		if (note == null)
			throw notFound("Note.guid");
		return note;
	}

	private static Note copyWithoutContent(Note note) {
		Note copy = note.deepCopy();
		copy.unsetContent();
		return copy;
	}

	private static EDAMNotFoundException notFound(String identifier) {
		EDAMNotFoundException e = new EDAMNotFoundException();
		e.setIdentifier(identifier);
		return e;
	}
}
