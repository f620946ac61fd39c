/*
 * Disable button of the default-category question asked by BookmarkCategorySelectListener; it
 * stores false under AskDefaultBookmarkCategory.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

class DisableAskBookmarkCategoryListener implements DialogInterface.OnClickListener {
	final BookmarkCategorySelectListener parent;
	
	DisableAskBookmarkCategoryListener(BookmarkCategorySelectListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor edit = Utils.getPreferences().edit();
		// Once this is stored false, the default-category prompt is never shown again unless the
		// preference is reset.
		edit.putBoolean("AskDefaultBookmarkCategory", false);
		// commit writes synchronously, so the next category selection already reads false.
		edit.commit();
	}
}
