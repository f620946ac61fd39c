/*
 * Adapter over BookEventListener that lets a subclass implement two callbacks instead of the whole
 * interface. Position, error, unpack-progress and removal events fall into empty methods.
 */
package com.obtevio.cadrebible.catalogue;

/**
 * A catalogue listener that only cares whether a book is being fetched and when its install has
 * finished: progress events are reported as onProgress(true), and an installed book as
 * onComplete with its id (null when the catalogue itself was refreshed). The other events are
 * ignored.
 */
public abstract class BookCatalogueListener implements BookEventListener {

	public abstract void onProgress(boolean runInBackground);

	public abstract void onComplete(String id);

	@Override
	public void onProgress(Book book, float progress) {
		// The fraction is dropped, so every progress event passes the same true argument however
		// far the download has got.
		onProgress(true);
	}

	@Override
	public void onPosition(Book book, int position) {
	}

	@Override
	public void onError(Book book, Exception error) {
	}

	@Override
	public void onUnpackProgress(Book book, float progress) {
	}

	@Override
	public void onInstalled(Book book) {
		// The null check keeps onInstalled(null) from throwing, so subclasses must accept a null
		// id.
		onComplete(book == null ? null : book.getId());
	}

	@Override
	public void onRemoved(Book book) {
	}
}
