/*
 * Opens a new CategoryEditDialog on every click, built on the editor's context with the editor as
 * its owner.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

final class OpenNoteDialogListener implements View.OnClickListener {

	private final NoteEditor owner;

	OpenNoteDialogListener(final NoteEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View view) {
		new CategoryEditDialog(this.owner.context, this.owner).showEditDialog();
	}
}
