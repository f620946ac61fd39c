package com.obtevio.cadrebible.bookmark;

import android.view.View;

/**
 * Opens the edit dialog for the row's category, with the panel as listener so the list refreshes
 * afterwards.
 */
class EditCategoryClickListener implements View.OnClickListener {
	final CategoryRowAdapter rowAdapter;
	
	EditCategoryClickListener(CategoryRowAdapter rowAdapter) {
		this.rowAdapter = rowAdapter;
	}
	
	@Override
	public void onClick(View v) {
		//Edit the category, offering options to change
		//colour and name, and possibly prompting for
		//confirmation of deletion if this option is chosen
		Category category = (Category)v.getTag();
		new CategoryEditDialog(rowAdapter.panel.context, category, rowAdapter.panel).showEditDialog();
	}
}
