package com.obtevio.cadrebible.catalogue;

import android.view.View;

class DownloadClickListener2 implements View.OnClickListener {

	DownloadClickListener2(BookViewPopulator bookView) {
		this.bookView = bookView;
	}

	final BookViewPopulator bookView;

	@Override
	public void onClick(View v) {
		if (this.bookView.browser != null) {
			this.bookView.browser.downloadBook(this.bookView.book);
		}
	}

}
