/*
 * Catalogue listener for one module file that turns install events into UI-thread dialogs. An
 * error posts a failure dialog; an install turns off catalogue auto download and posts a success
 * dialog. It passes itself as the listener, so those runnables can unregister it. Progress,
 * position and unpack callbacks do nothing.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.catalogue.BookEventListener;

class DownloadListener implements BookEventListener
{
	final BibleWebViewClient owner;
	private final String fileName;

	DownloadListener(final BibleWebViewClient whenCl, final String fname)
	{
		owner = whenCl;
		fileName = fname;
	}

	@Override
	public void onProgress(final Book book, final float percentage)
	{
	}

	@Override
	public void onPosition(final Book book, final int position)
	{
	}

	@Override
	public void onError(final Book book, final Exception ex)
	{
		owner.activity.handler.post(new DownloadFailureDialogRunnable(this, fileName, this));
	}

	@Override
	public void onUnpackProgress(final Book book, final float percentage)
	{
	}

	@Override
	public void onInstalled(final Book book)
	{
		BookCatalogue.getInstance().setAutoDownload(false);
		owner.activity.handler.post(new DownloadSuccessDialogRunnable(this, fileName, this, book));
	}

	@Override
	public void onRemoved(final Book book)
	{
		// When the book is removed, the same file name is queued again, so a removal leads to a
		// fresh download.
		BookCatalogue.getInstance().queueBook(fileName);
	}
}
