/*
 * Narrows the editor's note to the verses the user kept in a multi-choice popup, then rebuilds the
 * verse spinner.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.widget.CheckListener;

import java.util.ArrayList;

final class ItemSelectionListener implements CheckListener {

	private final NoteEditor owner;

	ItemSelectionListener(final NoteEditor owner) {
		this.owner = owner;
	}

	/**
	 * Dismissal and select-all are ignored; only the final choice in onItemsChosen changes the
	 * note.
	 */
	@Override
	public void onPopupDismissed() {
	}

	@Override
	public void onAllToggled(final boolean b) {
	}

	@Override
	public void onItemsChosen(final boolean[] array) {
		final Passage[] verses = this.owner.note.getVerses();
		final ArrayList<Passage> list = new ArrayList<Passage>();
		// The array is indexed like the note's current verses, so it must be no longer than them.
		// Example: verses [A, B, C] with [true, false, true] leave [A, C]; all false leaves an
		// empty array.
		for (int i = 0; i < array.length; ++i) {
			if (array[i]) {
				list.add(verses[i]);
			}
		}
		this.owner.note.setVerses(list.toArray(new Passage[0]));
		this.owner.setupVerseSpinner();
	}
}
