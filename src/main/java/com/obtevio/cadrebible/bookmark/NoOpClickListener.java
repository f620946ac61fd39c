/*
 * Click listener for an editor view that accepts clicks and does nothing with them.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {

	final NoteEditor owner;

	 NoOpClickListener(final NoteEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final View view) {
	}
}
