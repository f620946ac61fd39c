/*
 * When clicked, posts the verse-selection dialog to the editor's shared handler instead of
 * building it inside the click.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class VerseSelectClickListener implements View.OnClickListener {
	
	final NoteEditor editor;
	
	VerseSelectClickListener(NoteEditor e) {
		editor = e;
	}
	
	@Override
	public void onClick(View v) {
		NoteEditor.handler.post(new VerseSelectDialogRunnable(this));
	}
}
