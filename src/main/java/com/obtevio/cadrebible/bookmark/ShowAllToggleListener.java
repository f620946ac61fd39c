/*
 * Writes a checkbox's new state straight to the editor's note through setEnabled, with no save or
 * refresh afterwards.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.CompoundButton;

final class ShowAllToggleListener implements CompoundButton.OnCheckedChangeListener {
	private final NoteEditor owner;

	ShowAllToggleListener(NoteEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton button,
			boolean isChecked) {
		this.owner.note.setEnabled(isChecked);
	}
}
