/*
 * Mirrors a category check box onto its bookmarks: checking or unchecking it gives the same
 * checked state to every bookmark in the editor's list.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.CompoundButton;

class CategoryCheckListener implements CompoundButton.OnCheckedChangeListener {
	final BookmarkEditor panel;
	
	CategoryCheckListener(BookmarkEditor panel) {
		this.panel = panel;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton sender, boolean isChecked) {
		for (Bookmark item2 : this.panel.bookmarks) {
			item2.setChecked(isChecked);
		}
	}
}
