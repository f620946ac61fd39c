/*
 * Click handler for the note picker list. The clicked row's index selects the note at the same
 * position in the array, which opens in the note editor.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;

import com.obtevio.cadrebible.bookmark.MarginNote;

class NotePickerClickListener implements DialogInterface.OnClickListener
{
	final NotePickerDialogRunnable owner;
	private final MarginNote[] entries;

	NotePickerClickListener(final NotePickerDialogRunnable nddr, final MarginNote[] hntres)
	{
		owner = nddr;
		entries = hntres;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// This relies on the dialog's item order matching the entries array one to one.
		owner.owner.activity.showNoteEditor(entries[which], null);
	}
}
