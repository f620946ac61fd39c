/*
 * Shows a long toast saying a note is required, using the editor context reached through the save
 * listener.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class EmptyNoteToastRunnable implements Runnable {
	final NoteSaveClickListener saveListener;
	
	EmptyNoteToastRunnable(NoteSaveClickListener s) {
		saveListener = s;
	}
	
	@Override
	public void run() {
		Toast.makeText(saveListener.editor.context, R.string.text_note_required, Toast.LENGTH_LONG).show();
	}
}
