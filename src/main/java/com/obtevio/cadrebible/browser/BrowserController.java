package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.catalogue.Book;

/**
 * Opens a book, asks for or starts its download, and reports whether a book is downloaded.
 */
public interface BrowserController {
	public void onBookOpened(Book book);

	public void onBookDownloadRequested(Book book);

	public void downloadBook(Book book);

	public boolean isDownloaded(Book book);

	public void refresh();
}
