/*
 * Save button handler for CategoryEditDialog. It copies the name field and the dialog's chosen
 * colour into the category, inserts or updates it in PersonalDataStore, and then reports it to the
 * listener.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.widget.EditText;

class CategorySaveClickListener implements DialogInterface.OnClickListener {
	final CategoryEditDialog dialog;
	/**
	 * Read at click time, with no check, so an empty field is saved as an empty name.
	 */
	private final EditText nameInput;
	
	CategorySaveClickListener(CategoryEditDialog dialog, EditText nameInput) {
		this.dialog = dialog;
		this.nameInput = nameInput;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A null category means this dialog was opened to create one, so it is made here and
		// inserted; otherwise the existing object is updated in place.
		boolean insert = false;
		//Save the changes to the database
		if (this.dialog.category == null) {
			insert = true;
			this.dialog.category = new Category();
		}
		
		this.dialog.category.setName(nameInput.getText().toString());
		// The colour comes from the dialog's colour field, not from the input, so it is whatever
		// was last chosen there.
		this.dialog.category.setColour(this.dialog.colour);
		
		if (insert) {
			PersonalDataStore.getInstance().insertCategory(this.dialog.category);
		} else {
			PersonalDataStore.getInstance().updateCategory(this.dialog.category);
		}
		
		// The listener is optional; save still happens without it.
		if (this.dialog.listener != null) {
			this.dialog.listener.onCategorySaved(this.dialog.category);
		}
	}
}
