/*
 * Deletes the confirmed book through the catalogue, which also notifies its listeners, then
 * refreshes the browser when the view has one.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

	final ConfirmDeleteListener parentListener;

	DeleteConfirmListener(ConfirmDeleteListener confirmDeleteListener) {
		this.parentListener = confirmDeleteListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BookCatalogue.getInstance().deleteBook(this.parentListener.bookView.book.getId());
		if (this.parentListener.bookView.browser != null) {
			this.parentListener.bookView.browser.refresh();
		}
	}
}
