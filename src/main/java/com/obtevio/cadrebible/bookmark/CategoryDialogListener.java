/*
 * Callbacks that a category edit dialog makes after saving, deleting or cancelling.
 */
package com.obtevio.cadrebible.bookmark;

public interface CategoryDialogListener {
	public void onCategorySaved(Category category);
	public void onCategoryDeleted(Category category);
	public void onCancelled();
}
