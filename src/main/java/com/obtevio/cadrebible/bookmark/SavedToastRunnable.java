/*
 * Shows a long note-saved toast in the editor's context, reached through the save listener that
 * posts it.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class SavedToastRunnable implements Runnable {
	final NoteSaveClickListener listener;
	
	SavedToastRunnable(NoteSaveClickListener l) {
		listener = l;
	}
	
	@Override
	public void run() {
		Toast.makeText(listener.editor.context, R.string.text_note_saved, Toast.LENGTH_LONG).show();
	}
}
