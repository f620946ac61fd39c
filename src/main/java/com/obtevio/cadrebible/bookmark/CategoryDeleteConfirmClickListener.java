/*
 * Second step of category deletion, run from the yes button of the confirmation built by
 * CategoryDeleteClickListener.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

/**
 * Deletes the edited category, then tells the listener, which receives the same object that was
 * deleted.
 */
class CategoryDeleteConfirmClickListener implements DialogInterface.OnClickListener {
	/**
	 * The category deleted is whatever parent.dialog holds when yes is tapped.
	 */
	final CategoryDeleteClickListener parent;
	
	CategoryDeleteConfirmClickListener(CategoryDeleteClickListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		//Actually delete
		PersonalDataStore.getInstance().deleteCategory(parent.dialog.category);
		if (parent.dialog.listener != null) {
			parent.dialog.listener.onCategoryDeleted(parent.dialog.category);
		}
	}

}
