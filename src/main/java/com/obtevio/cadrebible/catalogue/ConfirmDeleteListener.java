/*
 * Shows a yes/no delete dialog for the view's book, but only when its file is installed. Yes runs
 * DeleteConfirmListener, no just closes the dialog, and a click on a book that is not installed
 * does nothing.
 */
package com.obtevio.cadrebible.catalogue;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

class ConfirmDeleteListener implements View.OnClickListener {

	ConfirmDeleteListener(BookViewPopulator bookView) {
		this.bookView = bookView;
	}

	final BookViewPopulator bookView;

	@Override
	public void onClick(View v) {
		if (BookCatalogue.getInstance().isInstalled(this.bookView.book.getId())) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this.bookView.context);
			dialog.setTitle(R.string.confirm_delete_title);
			dialog.setMessage(R.string.confirm_delete_message);
			dialog.setPositiveButton(R.string.cadrebible_confirm_yes, new DeleteConfirmListener(this));
			dialog.setNegativeButton(R.string.cadrebible_confirm_no, null);
			dialog.show();
		}
	}
}
