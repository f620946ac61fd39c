/*
 * Opens a text input dialog with the new-note prompt when clicked; the AddTagCallback it passes
 * gets the entered name and reaches the editor through this listener's field.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.InputDialogs;

class AddTagClickListener implements View.OnClickListener {
	
	final NoteEditor editor;
	
	AddTagClickListener(NoteEditor e) {
		editor = e;
	}
	
	@Override
	public void onClick(View v) {
		String newMarginNotePrompt = editor.context.getString(R.string.prompt_new_note);
		InputDialogs.showInputDialog(editor.context, newMarginNotePrompt, new AddTagCallback(this));
	}
}
