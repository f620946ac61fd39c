/*
 * Click handler that asks the book view's browser to open this view's book as a plan at today, and
 * does nothing when no browser is attached.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class PlanStartClickListener implements View.OnClickListener {

	PlanStartClickListener(BookViewPopulator bookView) {
		this.bookView = bookView;
	}

	final BookViewPopulator bookView;

	@Override
	public void onClick(View v) {
		if (this.bookView.browser != null) {
			this.bookView.browser.openPlanAtToday(this.bookView.book);
		}
	}

}
