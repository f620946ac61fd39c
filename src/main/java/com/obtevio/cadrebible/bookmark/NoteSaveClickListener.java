/*
 * Manual save for the note editor. It reads the name field; when the name is not empty it saves,
 * notifies the browsers and posts SavedToastRunnable, and otherwise it posts
 * EmptyNoteToastRunnable.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;
import android.widget.EditText;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.browser.ItemActionListener;

//Note editor listeners
class NoteSaveClickListener implements View.OnClickListener {

	final NoteEditor editor;
	
	NoteSaveClickListener(NoteEditor e) {
		editor = e;
	}
	
	@Override
	public void onClick(View v) {
		// saving is set before validation, so it stays true even when the name is empty.
		editor.saving = true;
		EditText name = (EditText) editor.view.findViewById(R.id.noteEditor_name);
		// A name of only spaces is not empty and passes the check below.
		String newName = name.getText().toString();
		// An empty name blocks the save. Only the toast is shown.
		if (newName != null && !"".equals(newName)) {
			editor.saveNote(false);
			if (editor.browsers != null) {
				for (final ItemActionListener a : editor.browsers) {
					a.onEntryChanged(editor.note);
				}
			}
			// handler is reached through the class, so it is shared by all editors.
			NoteEditor.handler.post(new SavedToastRunnable(this));
		} else {
			NoteEditor.handler.post(new EmptyNoteToastRunnable(this));
		}
	}
}
