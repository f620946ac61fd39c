/*
 * On click, builds a category edit dialog from the editor's context and the editor itself, then
 * shows it.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class NewCategoryListener implements View.OnClickListener {
	final BookmarkEditor panel;
	
	NewCategoryListener(BookmarkEditor panel) {
		this.panel = panel;
	}
	
	@Override
	public void onClick(View v) {
		CategoryEditDialog ced = new CategoryEditDialog(this.panel.context, this.panel);
		ced.showEditDialog();
	}
}
