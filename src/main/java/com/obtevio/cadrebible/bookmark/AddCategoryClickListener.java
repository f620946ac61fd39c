/*
 * Opens a blank category edit dialog that reports back to the panel, which then reloads its list
 * after a save.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class AddCategoryClickListener implements View.OnClickListener {
	final CategoryPanel panel;
	
	AddCategoryClickListener(CategoryPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void onClick(View v) {
		//Add a new category
		new CategoryEditDialog(panel.context, panel).showEditDialog();
	}
}
