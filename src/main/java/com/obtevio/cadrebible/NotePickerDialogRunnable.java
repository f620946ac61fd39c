/*
 * Runs on the UI thread and shows a dialog listing the given margin notes by name, with a cancel
 * button. Choosing a row hands that note to NotePickerClickListener.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

import com.obtevio.cadrebible.bookmark.MarginNote;

class NotePickerDialogRunnable implements Runnable
{
	final BibleWebViewClient owner;
	private final MarginNote[] entries;

	NotePickerDialogRunnable(final BibleWebViewClient whenr, final MarginNote[] hntres)
	{
		owner = whenr;
		entries = hntres;
	}

	@Override
	public void run()
	{
		final String[] noteTitles = new String[entries.length];
		// Titles are built in the array's own order, so row i in the dialog maps to entries[i]. An
		// empty array gives a dialog with no rows.
		for (int i = 0; i < noteTitles.length; i++)
		{
			// A hidden note, for example one named Lesson, is listed as "Lesson (Draft)".
			noteTitles[i] = entries[i].getName() + (entries[i].getHidden() ? " (Draft)" : "");
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
		builder.setIcon(R.drawable.ic_dialog_pencil);
		builder.setTitle(R.string.select_a_lesson);

		builder.setItems(noteTitles, new NotePickerClickListener(this, entries));
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
