/*
 * Applies a filter dialog's choices to the owner's panel and reloads its list. The type spinner
 * picks the item class, and the category and tag spinners pick optional filters. The checkbox sets
 * whether hidden items count, and the text field gives the search text. Paging is reset before
 * populateList.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

final class SaveFilterClickListener implements DialogInterface.OnClickListener {

	private final CheckBox checkBox;
	private final Spinner categorySpinner;
	final FirstListener owner;
	private final EditText nameField;
	private final Spinner typeSpinner;
	private final Spinner tagSpinner;

	SaveFilterClickListener(final FirstListener owner, final Spinner spinner, final Spinner spinner2,
			final Spinner spinner3, final CheckBox checkBox, final EditText editText) {
		this.owner = owner;
		this.typeSpinner = spinner;
		this.categorySpinner = spinner2;
		this.tagSpinner = spinner3;
		this.checkBox = checkBox;
		this.nameField = editText;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		// Positions 0 to 3 map to the four item classes in this order. Any other position,
		// including -1 when nothing is selected, stores Object.class.
		switch (this.typeSpinner.getSelectedItemPosition()) {
		case 0: {
			this.owner.panel.itemClass = Bookmark.class;
			break;
		}
		case 1: {
			this.owner.panel.itemClass = MarginNote.class;
			break;
		}
		case 2: {
			this.owner.panel.itemClass = Highlight.class;
			break;
		}
		case 3: {
			this.owner.panel.itemClass = Underline.class;
			break;
		}
		default: {
			this.owner.panel.itemClass = Object.class;
			break;
		}
		}
		// position 0 of the category and tag spinners means "any"
		if (this.categorySpinner.getSelectedItemPosition() == 0) {
			this.owner.panel.bookFilter = null;
		} else {
			// The cast needs the spinner's items to be Category objects; a Tag goes into
			// categoryFilter below in the same way.
			this.owner.panel.bookFilter = (Category) this.categorySpinner.getSelectedItem();
		}
		if (this.tagSpinner.getSelectedItemPosition() == 0) {
			this.owner.panel.categoryFilter = null;
		} else {
			this.owner.panel.categoryFilter = (Tag) this.tagSpinner.getSelectedItem();
		}
		this.owner.panel.includeHidden = this.checkBox.isChecked();
		// The text is stored as typed and may be empty.
		this.owner.panel.searchText = this.nameField.getText().toString();
		// Both page fields are set to 1 before reloading, so the new results start on the first
		// page rather than the page the old filter was showing.
		this.owner.panel.pageNumber = 1;
		this.owner.panel.pageCount = 1;
		this.owner.panel.populateList();
	}
}
