package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.catalogue.Book;

/**
 * Opens, shows and closes books, and reports whether a book is open.
 */
public interface BrowserController {
	public void openBook(Book book);

	public void showBook(Book book);

	public void closeBook(Book book);

	public boolean isBookOpen(Book book);

	public void refresh();
}
