/*
 * Bound to the add-verse button shown when the note has no verses; a click posts a toast saying no
 * verses are selected.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class NoVersesClickListener implements View.OnClickListener {
	
	final NoteEditor editor;
	
	NoVersesClickListener(NoteEditor e) {
		editor = e;
	}
	
	@Override
	public void onClick(View v) {
		NoteEditor.handler.post(new NoVersesToastRunnable(this));
	}
}
