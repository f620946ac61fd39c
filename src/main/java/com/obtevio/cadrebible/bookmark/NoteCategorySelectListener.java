/*
 * Handles a pick in the note editor's category list. It stores the chosen Category on the editor
 * and may ask whether to make it the default. The owner's enabled flag and the
 * AskDefaultNoteCategory preference decide whether the question shows. Yes and disable go to
 * SaveDefaultNoteCategoryListener and DisableAskNoteCategoryListener, which read owner.category
 * back.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.obtevio.cadrebible.util.Utils;

final class NoteCategorySelectListener implements AdapterView.OnItemSelectedListener {

	/**
	 * Shared with the child listeners, which reach the category through owner.
	 */
	final NoteEditor owner;

	NoteCategorySelectListener(final NoteEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onItemSelected(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
		// The category is recorded on every selection, even when no prompt follows.
		this.owner.category = (Category) ((Adapter) adapterView.getAdapter()).getItem(n);
		// While enabled is true, the prompt is skipped. Enabled is then cleared, so only the first
		// selection after it was set is silent. The stored preference wins over the built-in
		// default.
		if ((!this.owner.enabled) && Utils.getPreferences()
				.getBoolean("AskDefaultNoteCategory", Utils.getBooleanSetting("AskDefaultNoteCategory"))) {
			final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(this.owner.context);
			alertDialog$Builder.setTitle(2131165499);
			alertDialog$Builder.setMessage(2131165500);
			alertDialog$Builder.setPositiveButton(2131165358,
					new SaveDefaultNoteCategoryListener(this));
			alertDialog$Builder.setNeutralButton(2131165430,
					new DisableAskNoteCategoryListener(this));
			// The no button has no handler, so the dialog just closes and nothing is stored.
			alertDialog$Builder.setNegativeButton(2131165359, null);
			alertDialog$Builder.show();
		}
		// Cleared after every selection, so later user choices can prompt.
		this.owner.enabled = false;
	}

	@Override
	public void onNothingSelected(final AdapterView<?> adapterView) {
	}
}
