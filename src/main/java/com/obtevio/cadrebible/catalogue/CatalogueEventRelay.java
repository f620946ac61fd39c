/*
 * Fans one install's events out to registered listeners. Progress, unpack and install events go to
 * the list keyed by the current book's id, or "catalogue" while the catalogue itself downloads,
 * and then to the "*" list. Removal is routed by the removed book's own id, and an error also
 * clears the catalogue's current book.
 */
package com.obtevio.cadrebible.catalogue;

import java.util.ArrayList;

class CatalogueEventRelay implements BookEventListener {

	CatalogueEventRelay(BookCatalogue catalogue) {
		this.catalogue = catalogue;
	}

	final BookCatalogue catalogue;

	@Override
	public void onProgress(Book book, float percent) {
		// Listeners receive currentBook, not the book argument.
		String id = this.catalogue.currentBook == null ? "catalogue" : this.catalogue.currentBook.getId();
		ArrayList<BookEventListener> notifyList;
		synchronized (this.catalogue.listeners) {
			notifyList = this.catalogue.listeners.get(id);
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onProgress(this.catalogue.currentBook, percent);
				}
			}
			notifyList = this.catalogue.listeners.get("*");
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onProgress(this.catalogue.currentBook, percent);
				}
			}
		}
	}

	/**
	 * Ignored here; processQueue sends positions to listeners itself.
	 */
	@Override
	public void onPosition(Book book, int position) {

	}

	/**
	 * Sends the error to the current book's listeners when a book is installing, then to "*", and
	 * always clears currentBook so the catalogue sees no install running.
	 */
	@Override
	public void onError(Book book, Exception e) {
		ArrayList<BookEventListener> notifyList;
		if (this.catalogue.listeners != null) {
			if (this.catalogue.currentBook != null) {
				synchronized (this.catalogue.listeners) {
					notifyList = this.catalogue.listeners.get(this.catalogue.currentBook.getId());
					if (notifyList != null) {
						for (BookEventListener listener : notifyList) {
							listener.onError(book, e);
						}
					}
				}
			}
			synchronized (this.catalogue.listeners) {
				notifyList = this.catalogue.listeners.get("*");
				if (notifyList != null) {
					for (BookEventListener listener : notifyList) {
						listener.onError(book, e);
					}
				}
			}
		}
		this.catalogue.currentBook = null;
	}

	@Override
	public void onUnpackProgress(Book book, float percent) {
		String id = this.catalogue.currentBook == null ? "catalogue" : this.catalogue.currentBook.getId();
		ArrayList<BookEventListener> notifyList = this.catalogue.listeners.get(id);
		if (notifyList != null) {
			for (BookEventListener listener : notifyList) {
				listener.onUnpackProgress(this.catalogue.currentBook, percent);
			}
		}
		notifyList = this.catalogue.listeners.get("*");
		if (notifyList != null) {
			for (BookEventListener listener : notifyList) {
				listener.onUnpackProgress(this.catalogue.currentBook, percent);
			}
		}

	}

	@Override
	public void onInstalled(Book book) {
		ArrayList<BookEventListener> notifyList;
		String currentId = this.catalogue.currentBook == null ? "catalogue" : this.catalogue.currentBook.getId();
		synchronized (this.catalogue.listeners) {
			notifyList = this.catalogue.listeners.get(currentId);
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onInstalled(book);
				}
			}
			notifyList = this.catalogue.listeners.get("*");
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onInstalled(book);
				}
			}
		}
	}

	@Override
	public void onRemoved(Book book) {
		synchronized (this.catalogue.listeners) {
			ArrayList<BookEventListener> notifyList = this.catalogue.listeners.get(book.getId());
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onRemoved(book);
				}
			}
			notifyList = this.catalogue.listeners.get("*");
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onRemoved(book);
				}
			}
		}
	}

}
