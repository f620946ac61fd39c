/*
 * Yes button of the note default-category question. It writes the name of the note editor's
 * current category to the DefaultNoteCategory preference.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

final class SaveDefaultNoteCategoryListener implements DialogInterface.OnClickListener {

	private final NoteCategorySelectListener outer;

	SaveDefaultNoteCategoryListener(final NoteCategorySelectListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		// The category is read from outer.owner at click time; if it is null, getName throws.
		final SharedPreferences.Editor edit = Utils.getPreferences().edit();
		// The category is saved by name, so another category with the same name would match on
		// reload.
		edit.putString("DefaultNoteCategory", this.outer.owner.category.getName());
		// The commit is synchronous, so the value is stored before the dialog closes.
		edit.commit();
	}
}
