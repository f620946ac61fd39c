/*
 * Receives the license check for a book view: "true" marks the book downloaded and anything else
 * clears that flag. Both outcomes hide the progress bar and refresh buttons, while an error only
 * hides the bar.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class LoginResultListener implements ResultListener {

	LoginResultListener(BookViewPopulator bookView) {
		this.bookView = bookView;
	}

	final BookViewPopulator bookView;

	@Override
	public void onSuccess(String result) {
		this.bookView.downloaded = "true".equals(result);
		if (this.bookView.progressBar != null) {
			this.bookView.progressBar.setVisibility(View.INVISIBLE);
		}
		this.bookView.updateButtons();
	}

	@Override
	public void onError(Exception error) {
		if (this.bookView.progressBar != null) {
			this.bookView.progressBar.setVisibility(View.INVISIBLE);
		}
	}

}
