/*
 * Disable button of the default-category question asked by NoteCategorySelectListener; it stores
 * false under AskDefaultNoteCategory.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

final class DisableAskNoteCategoryListener implements DialogInterface.OnClickListener {

	private final NoteCategorySelectListener outer;

	DisableAskNoteCategoryListener(final NoteCategorySelectListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		final SharedPreferences.Editor edit = Utils.getPreferences().edit();
		// Stores false so the prompt in NoteCategorySelectListener is skipped from now on.
		edit.putBoolean("AskDefaultNoteCategory", false);
		// Written synchronously, so the next selection in the note editor reads the new value.
		edit.commit();
	}
}
