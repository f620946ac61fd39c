/*
 * Handles the clear choice (negative button) of the note editor's reset dialog. With no browsers
 * nothing happens; otherwise the note is deleted from PersonalDataStore only if hidden, and every
 * browser is told the notes changed.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

import com.obtevio.cadrebible.browser.ItemActionListener;

final class ClearConfirmListener implements DialogInterface.OnClickListener {

	final ResetClickListener outer;

	ClearConfirmListener(final ResetClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		if (this.outer.owner.browsers != null) {
			// Setting saving makes AutoHideRunnable stop saving and rescheduling on its next run.
			this.outer.owner.saving = true;
			if (this.outer.owner.note.getHidden()) {
				PersonalDataStore.getInstance().deleteMarginNote(this.outer.owner.note);
			}
			final ItemActionListener[] array;
			final int length = (array = this.outer.owner.browsers).length;
			int i = 0;
			while (i < length) {
				array[i].onNotesChanged();
				++i;
			}
		}
	}
}
