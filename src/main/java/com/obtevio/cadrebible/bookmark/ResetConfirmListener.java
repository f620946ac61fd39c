/*
 * Saves the note with saveNote(false). If the editor has browsers, it then sets its saving flag
 * and passes the note to each browser's onEntryChanged.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

import com.obtevio.cadrebible.browser.ItemActionListener;

final class ResetConfirmListener implements DialogInterface.OnClickListener {

	private final ResetClickListener outer;

	ResetConfirmListener(final ResetClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		// The save runs even with no browsers; only the flag and the notifications depend on them.
		// The flag also halts AutoHideRunnable's loop.
		this.outer.owner.saveNote(false);
		if (this.outer.owner.browsers != null) {
			this.outer.owner.saving = true;
			final ItemActionListener[] array;
			final int length = (array = this.outer.owner.browsers).length;
			int i = 0;
			while (i < length) {
				array[i].onEntryChanged(this.outer.owner.note);
				++i;
			}
		}
	}
}
