/*
 * Hands every passage in the toolbar panel, checked or not, to the callback's onPassagesChosen in
 * list order. With no callback the click is ignored.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.book.Passage;

final class SaveSelectionListener implements View.OnClickListener {

	private final ToolbarPanel owner;

	SaveSelectionListener(final ToolbarPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View view) {
		if (this.owner.callback != null) {
			// An empty list gives an empty array, which is still passed on.
			final Passage[] array = new Passage[this.owner.items.size()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = this.owner.items.get(i).getItem();
			}
			this.owner.callback.onPassagesChosen(array);
		}
	}
}
