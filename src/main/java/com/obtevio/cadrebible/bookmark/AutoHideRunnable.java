/*
 * Saves the note every five seconds on NoteEditor's shared handler until the editor's saving flag
 * is true, which the reset dialog's listeners set.
 */
package com.obtevio.cadrebible.bookmark;

final class AutoHideRunnable implements Runnable {

	final NoteEditor owner;

	AutoHideRunnable(final NoteEditor owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (!this.owner.saving) {
			this.owner.saveNote(true);
			NoteEditor.handler.postDelayed(new AutoHideRunnable(this.owner), 5000L);
		}
	}
}
