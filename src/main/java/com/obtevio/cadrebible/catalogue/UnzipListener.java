/*
 * Relays extraction progress and errors to the catalogue relay when one is set. After an error or
 * a cancel, it clears the current book and processes the next queued item. On cancel, a current
 * book is reported as installed.
 */
package com.obtevio.cadrebible.catalogue;

import com.obtevio.cadrebible.util.RequestCallback;

class UnzipListener implements RequestCallback {
	final UnzipTask owner;

	UnzipListener(UnzipTask owner) {
		this.owner = owner;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onProgress(float percent) {
		if (this.owner.owner.relay != null) {
			this.owner.owner.relay.onUnpackProgress(this.owner.owner.currentBook, percent);
		}
	}

	@Override
	public void onError(Exception ex) {
		if (this.owner.owner.relay != null) {
			this.owner.owner.relay.onError(this.owner.owner.currentBook, ex);
		}

		// Cleared before processQueue, so the queue sees no book in progress.
		this.owner.owner.currentBook = null;
		this.owner.owner.processQueue();
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onCancel() {
		// Reports installation only if a book is still current.
		if (this.owner.owner.relay != null && this.owner.owner.currentBook != null) {
			this.owner.owner.relay.onInstalled(this.owner.owner.currentBook);
		}

		this.owner.owner.currentBook = null;
		this.owner.owner.processQueue();
	}
}
