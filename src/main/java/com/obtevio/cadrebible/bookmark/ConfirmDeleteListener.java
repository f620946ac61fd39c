/*
 * Runs when the user confirms a delete: removes the edited note from the store, tells every
 * browser that the entry changed, then posts a toast on the editor's shared handler.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

import com.obtevio.cadrebible.browser.ItemActionListener;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	//Delete this note
	final NoteEditorDeleteClickListener confirmClick;

	ConfirmDeleteListener(NoteEditorDeleteClickListener c) {
		confirmClick = c;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PersonalDataStore.getInstance().deleteMarginNote(confirmClick.editor.note);
		// A hidden note is a working copy whose source holds the original's UUID, so the original
		// is looked up by that UUID and deleted as well.
		if (confirmClick.editor.note.getHidden()) {
			MarginNote masterNote = PersonalDataStore.getInstance().getMarginNoteByUuid(confirmClick.editor.note.getSource());
			PersonalDataStore.getInstance().deleteMarginNote(masterNote);
		}
		if (confirmClick.editor.browsers != null) {
			for (final ItemActionListener a : confirmClick.editor.browsers) {
				a.onEntryChanged(confirmClick.editor.note);
			}
		}
		NoteEditor.handler.post(new ShowToastRunnable(this));
	}
}
