package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

final class DisableAskCategoryListener implements DialogInterface.OnClickListener {

	private final CategorySelectListener outer;

	DisableAskCategoryListener(final CategorySelectListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		final SharedPreferences.Editor edit = Utils.getPreferences().edit();
		// Stores false so the prompt in CategorySelectListener is skipped from now on.
		edit.putBoolean("AskDefaultNoteCategory", false);
		edit.commit();
	}
}
