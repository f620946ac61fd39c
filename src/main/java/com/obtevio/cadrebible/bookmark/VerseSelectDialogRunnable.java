/*
 * Builds a dialog that lists the note's verses as checkboxes. One selected array goes to both
 * listeners: VerseMultiChoiceListener writes ticks into it, and InsertVersesListener reads it when
 * Add is pressed.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.Passage;

class VerseSelectDialogRunnable implements Runnable {
	
	final VerseSelectClickListener clickListener;
	
	VerseSelectDialogRunnable(VerseSelectClickListener c) {
		clickListener = c;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.editor.context);
		builder.setIcon(R.drawable.bookmark);
		builder.setTitle(R.string.title_ref_choice);
		Passage[] verses = clickListener.editor.note.getVerses();
		String[] items = new String[verses.length];
		if (items.length > 0) {
			for (int i = 0; i < verses.length; i++) {
				items[i] = verses[i].toString();
			}
			boolean[] selected = new boolean[items.length];
			// Passing null as the checked items leaves every box unticked, which matches the
			// all-false array.
			builder.setMultiChoiceItems(items, null, new VerseMultiChoiceListener(this, selected));
			builder.setPositiveButton(R.string.text_add, new InsertVersesListener(this, selected, verses));
		} else {
			// With no verses the dialog shows a message and only a Cancel button.
			builder.setMessage(R.string.text_no_verses_selected);
		}
		builder.setNegativeButton(R.string.text_cancel, null);
		builder.show();
	}
}
