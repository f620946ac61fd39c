/*
 * Click handler that unregisters the book view and then, only if that view has a browser, asks the
 * browser to refresh.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class BackToLibraryClickListener implements View.OnClickListener {

	BackToLibraryClickListener(BookViewPopulator bookView) {
		this.bookView = bookView;
	}

	final BookViewPopulator bookView;

	@Override
	public void onClick(View v) {
		this.bookView.unregister();
		if (this.bookView.browser != null) {
			this.bookView.browser.refresh();
		}
	}

}
