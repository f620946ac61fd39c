/*
 * Delete button handler for the note editor. It builds and shows the confirmation dialog and wires
 * yes to ConfirmDeleteListener, which gets this listener and so the editor.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

class NoteEditorDeleteClickListener implements View.OnClickListener {
	
	/**
	 * Supplies the context for the dialog and, through this listener, the note to delete.
	 */
	final NoteEditor editor;
	
	NoteEditorDeleteClickListener(NoteEditor n) {
		editor = n;
	}
	
	@Override
	public void onClick(View v) {
		// The note is deleted only after the user confirms. Declining does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(editor.context);
		builder.setTitle(R.string.confirm_delete_title);
		builder.setMessage(R.string.confirm_delete_prompt);
		builder.setIcon(R.drawable.enhanced_item_delete);
		builder.setPositiveButton(R.string.text_confirm, new ConfirmDeleteListener(this));
		builder.setNegativeButton(R.string.text_decline,	null);
		builder.show();
	}
}
