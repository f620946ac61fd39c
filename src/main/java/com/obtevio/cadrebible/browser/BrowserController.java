package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.catalogue.Book;

/**
 * Opens a book, asks for its download, opens a reading plan at today, and reports whether a book is downloaded.
 */
public interface BrowserController {
	public void onBookOpened(Book book);

	public void onBookDownloadRequested(Book book);

	public void openPlanAtToday(Book book);

	public boolean isDownloaded(Book book);

	public void refresh();
}
