/*
 * Negative button of the category edit dialog: it forwards the cancel to the dialog's listener,
 * and a null listener is simply skipped.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final CategoryEditDialog dialog;
	
	CancelClickListener(CategoryEditDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (this.dialog.listener != null) {
			this.dialog.listener.onCancelled();
		}
	}	
}
