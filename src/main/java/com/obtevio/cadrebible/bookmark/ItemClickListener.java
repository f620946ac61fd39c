/*
 * Passes the Passage of a tapped row to the panel's callback, taken from the SelectableItem in the
 * view's tag. With no callback the tap does nothing.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.book.Passage;

final class ItemClickListener implements View.OnClickListener {

	private final ItemAdapter adapter;

	ItemClickListener(final ItemAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(final View view) {
		if (this.adapter.owner.callback != null) {
			final Passage item = ((SelectableItem) view.getTag()).getItem();
			this.adapter.owner.callback.onPassageChosen(item);
		}
	}
}
