/*
 * Shows a long toast on the context of the editor reached through the confirm-delete listener's
 * confirmClick field.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.Toast;

final class ShowToastRunnable implements Runnable {

	private final ConfirmDeleteListener outer;

	ShowToastRunnable(final ConfirmDeleteListener outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		Toast.makeText(this.outer.confirmClick.editor.context, 2131165387, Toast.LENGTH_LONG).show();
	}
}
