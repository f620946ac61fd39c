/*
 * Save path for the note editor that skips the name check and toast of NoteSaveClickListener. It
 * calls saveNote(false) and then tells each registered browser the note changed.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.browser.ItemActionListener;

class NoteAutoSaveClickListener implements View.OnClickListener {
	
	final NoteEditor editor;
	
	NoteAutoSaveClickListener(NoteEditor e) {
		editor = e;
	}
	
	@Override
	public void onClick(View v) {
		// Saves without the permanent flag, so a hidden working copy is folded back into the
		// original. Listeners are then told the note was edited.
		editor.saveNote(false);
		if (editor.browsers != null) {
			for (final ItemActionListener b : editor.browsers) {
				b.onEntryChanged(editor.note);
			}
		}
	}
}
