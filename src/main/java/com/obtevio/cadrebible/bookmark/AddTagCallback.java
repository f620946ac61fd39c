/*
 * Creates a tag from the text typed into the new-tag input dialog, stores it, attaches it to the
 * note open in the editor and rebuilds the editor's tag spinner; cancel and neutral do nothing.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.util.InputDialogCallback;

import java.util.ArrayList;

class AddTagCallback implements InputDialogCallback {
	
	final AddTagClickListener addTagClick;

	AddTagCallback(AddTagClickListener a) {
		addTagClick = a;
	}
	
	@Override
	public void onCancel() {
	}

	@Override
	public void onConfirm(String noteName) {
		Tag newTag = new Tag();
		newTag.setName(noteName);
		PersonalDataStore.getInstance().insertTag(newTag);
		// The tags are copied into a list because an array cannot grow; a null array means the
		// note had no tags yet, so the result holds only the new tag.
		Tag[] existingNotes = addTagClick.editor.note.getNotes();
		ArrayList<Tag> tagList = new ArrayList<Tag>();
		if (existingNotes != null) {
			for (int i = 0; i < existingNotes.length; i++) {
				tagList.add(existingNotes[i]);
			}
		}
		tagList.add(newTag);
		addTagClick.editor.note.setNotes(tagList.toArray(new Tag[]{}));
		// Rebuilding the spinner lists the new tag and shows it as selected.
		addTagClick.editor.setupMarginNoteSpinner();
	}

	@Override
	public void onNeutral(String value) {
		
	}
}
