/*
 * Yes button of the bookmark default-category question. It writes the name of the editor's current
 * category to the DefaultBookmarkCategory preference.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

class SaveDefaultBookmarkCategoryListener implements DialogInterface.OnClickListener {
	final BookmarkCategorySelectListener parent;
	
	SaveDefaultBookmarkCategoryListener(BookmarkCategorySelectListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The category is read from parent.panel.category when yes is tapped; a null category
		// throws there.
		SharedPreferences.Editor edit = Utils.getPreferences().edit();
		// Stores the category by name, so renaming a category leaves the saved default pointing at
		// the old name.
		edit.putString("DefaultBookmarkCategory", this.parent.panel.category.getName());
		// commit writes synchronously on the calling thread.
		edit.commit();
	}
}
