/*
 * Takes a downloaded note's content and writes it into the local store as a margin note. The
 * note's GUID decides whether an existing local MarginNote is updated or a new one is inserted and
 * linked to that GUID. Both paths fill the name, text and verses from the agent's parseNote and
 * attach the parsed category when there is one. Tags on the Evernote note that map to local Tag
 * items are then attached if they are missing. Errors are logged and collected in the agent's
 * errors list.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Tag;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Note;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

class NoteSaveCallback extends OnClientCallback<String> {

	final EvernoteSync agent;
	private final Note note;
	private final int index;
	private final List pendingNotes;
	
	NoteSaveCallback(EvernoteSync agent, Note evernoteNote, int numberAt, List cache) {
		this.agent = agent;
		note = evernoteNote;
		index = numberAt;
		pendingNotes = cache;
	}
	
	public void onContentReady(String content) {
		// add it to the local store
		MarginNote lesson;
		Object item = PersonalDataStore.getInstance().getItemByGuid(note.getGuid());
		// No item under this GUID, or an item of another kind, leads to creating a new note.
		if (item != null && item instanceof MarginNote) {
			NoteBuilder builder = agent.parseNote(note, content);
			Passage[] verses = builder.getResources();
			Category margin = builder.getMarginNote();
			lesson = (MarginNote)item;
			lesson.setName(note.getTitle());
			lesson.setDescription(builder.getText());
			lesson.setVerses(verses);
			if (margin != null)
				PersonalDataStore.getInstance().setCategoryAttachment(lesson.getSummary(), "MarginNote", margin);
			PersonalDataStore.getInstance().updateMarginNote(lesson);
		}
		else {
			NoteBuilder builder = agent.parseNote(note, content);
			Passage[] verses = builder.getResources();
			Category margin = builder.getMarginNote();
			lesson = new MarginNote();
			lesson.setName(note.getTitle());
			lesson.setDescription(builder.getText());
			lesson.setVerses(verses);
			// Only new notes take their date from Evernote's creation time in milliseconds;
			// updated notes keep their stored date.
			lesson.setDate(new Date(note.getCreated()));
			// The note is inserted before the category attachment and the GUID link, both of which
			// refer to it.
			PersonalDataStore.getInstance().insertMarginNote(lesson);
			if (margin != null)
				PersonalDataStore.getInstance().setCategoryAttachment(lesson.getSummary(), "MarginNote", margin);
			PersonalDataStore.getInstance().insertEvernoteItem(lesson, note.getGuid());
		}
		// handle tags
		List<String> tags = note.getTagGuids();
		List<Tag> localTags = Arrays.asList(PersonalDataStore.getInstance().getTagsForAttachment(lesson.getSummary(), "MarginNote"));
		if (tags != null) {
			for (String tagId:tags) {
				Object tag = PersonalDataStore.getInstance().getItemByGuid(tagId);
				// Tags are only ever added, never removed; tags with no local match, or already
				// attached, are skipped.
				if (tag != null && tag instanceof Tag && localTags.indexOf(tag) == -1)
					PersonalDataStore.getInstance().addTagAttachment((Tag)tag, lesson.getSummary(), "MarginNote");
			}
		}
		pendingNotes.size();
	}

	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent", "Error while processing note", exception);
		agent.errors.add(exception);
	}

	@Override
	public void onSuccess(String data) {
		onContentReady(data);
	}
}
