/*
 * Turns check changes from the note editor's tag popup into the note's tag array. Only the
 * in-memory note changes; nothing is written to the store here. Example: checks {false, true}
 * against tags A, B set the note's tags to [B].
 */
package com.obtevio.cadrebible.bookmark;

import java.util.ArrayList;

import com.obtevio.cadrebible.widget.CheckListener;

final class NoteTagSelectionListener implements CheckListener {

	final NoteEditor owner;

	NoteTagSelectionListener(final NoteEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onPopupDismissed() {
	}

	@Override
	public void onAllToggled(final boolean b) {
		if (b) {
			// Checking all copies every tag from the store into the note.
			this.owner.note.setNotes(PersonalDataStore.getInstance().getAllTags());
		} else {
			// Clearing all gives an empty array rather than null.
			this.owner.note.setNotes(new Tag[0]);
		}
	}

	@Override
	public void onItemsChosen(final boolean[] array) {
		// The indices of the checked array must match getAllTags order. If a tag was added since
		// the list was shown, the entries shift.
		final Tag[] array2 = PersonalDataStore.getInstance().getAllTags();
		final ArrayList<Tag> list = new ArrayList<Tag>();
		for (int i = 0; i < array.length; ++i) {
			if (array[i]) {
				list.add(array2[i]);
			}
		}
		this.owner.note.setNotes(list.toArray(new Tag[0]));
	}
}
