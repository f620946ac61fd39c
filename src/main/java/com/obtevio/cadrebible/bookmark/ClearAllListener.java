/*
 * Opens a confirmation dialog for the toolbar panel's clear button. Only the positive button acts,
 * through ClearCheckedConfirmListener; the negative button has no listener and just dismisses.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.view.View;

final class ClearAllListener implements View.OnClickListener {

	final ToolbarPanel owner;

	ClearAllListener(final ToolbarPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View view) {
		final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(this.owner.context);
		alertDialog$Builder.setTitle(2131165410);
		alertDialog$Builder.setMessage(2131165411);
		alertDialog$Builder.setIcon(2130837760);
		alertDialog$Builder.setPositiveButton(2131165358,
				new ClearCheckedConfirmListener(this));
		alertDialog$Builder.setNegativeButton(2131165359, null);
		alertDialog$Builder.show();
	}
}
