/*
 * First step of deleting a category from CategoryEditDialog: the delete button opens a
 * confirmation. Yes goes to CategoryDeleteConfirmClickListener, which deletes, and no goes to
 * CancelDeleteClickListener. Both reach the edit dialog through this listener's dialog field.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obtevio.cadrebible.R;

/**
 * Does not delete; opens a yes/no confirmation and passes itself on so the children can reach the
 * edit dialog.
 */
class CategoryDeleteClickListener implements DialogInterface.OnClickListener {
	final CategoryEditDialog dialog;
	
	CategoryDeleteClickListener(CategoryEditDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		//Ask for confirmation
		AlertDialog.Builder builder = new AlertDialog.Builder(this.dialog.context);
		builder.setTitle(R.string.category_deletecategory);
		builder.setMessage(R.string.category_deletearore);
		builder.setIcon(R.drawable.alert);
		
		builder.setPositiveButton(R.string.yes, new CategoryDeleteConfirmClickListener(this));
		builder.setNegativeButton(R.string.no, new CancelDeleteClickListener(this));
		
		builder.show();
	}
}
