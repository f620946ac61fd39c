/*
 * Shows the note editor's three-way dialog. Positive goes to ResetConfirmListener, negative to
 * ClearConfirmListener, and neutral only dismisses. Both confirm listeners reach the editor
 * through this listener's owner field.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.view.View;

final class ResetClickListener implements View.OnClickListener {

	final NoteEditor owner;

	ResetClickListener(final NoteEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View view) {
		final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(this.owner.context);
		alertDialog$Builder.setTitle(2131165540);
		alertDialog$Builder.setMessage(2131165541);
		alertDialog$Builder.setPositiveButton(2131165608, new ResetConfirmListener(this));
		alertDialog$Builder.setNegativeButton(2131165609, new ClearConfirmListener(this));
		alertDialog$Builder.setNeutralButton(2131165603, null);
		alertDialog$Builder.show();
	}
}
