/*
 * Posted to the UI thread after a module installs. It unregisters the download listener and
 * reloads whichever pane shows the installed book, then reports the install in a dialog.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.widget.TextView;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.catalogue.BookEventListener;

class DownloadSuccessDialogRunnable implements Runnable
{
	final DownloadListener owner;
	private final String fileName;
	private final BookEventListener listener;
	private final Book download;

	DownloadSuccessDialogRunnable(final DownloadListener dl, final String fname,
			final BookEventListener bel, final Book dlBook)
	{
		owner = dl;
		fileName = fname;
		listener = bel;
		download = dlBook;
	}

	@Override
	public void run()
	{
		// Unregistering here ends the listener's involvement, so later events for this file are
		// not routed back to it.
		BookCatalogue.getInstance().removeListener(fileName, listener);
		// Panes are matched by book id. The main pane is checked first, so if both panes show the
		// same book, only the main one is reloaded.
		if (MainActivity.mainBook.getBookId().equals(download.getId()))
		{
			// The cached book is dropped from the factory so that the reload below opens the newly
			// installed copy rather than the old instance.
			BookFactory.getInstance().removeBook(download.getId(), download.getKind());
			// The reload keeps the pane's current passage and its passage list, so the reader
			// stays where they were.
			owner.owner.activity.loadModuleView(MainActivity.mainWebView, "Main", MainActivity.mainBook, MainActivity.mainBook.getCurrentPassage(),
					(TextView) owner.owner.activity.findViewById(R.id.mainTitle), MainActivity.mainPassages.toArray(new Passage[] {}));
		}
		else if (MainActivity.splitBook.getBookId().equals(download.getId()))
		{
			BookFactory.getInstance().removeBook(download.getId(), download.getKind());
			owner.owner.activity.loadModuleView(MainActivity.splitWebView, "Split", MainActivity.splitBook, MainActivity.splitBook.getCurrentPassage(),
					(TextView) owner.owner.activity.findViewById(R.id.splitTitle), MainActivity.splitPassages.toArray(new Passage[] {}));
		}

		// The title and the message use the same text: the install_module string with %s replaced
		// by the book's short title.
		final String okMsg = owner.owner.activity.getString(R.string.install_module).replace("%s", download.getShortTitle());

		final AlertDialog.Builder builder = new AlertDialog.Builder(owner.owner.activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(okMsg);
		builder.setMessage(okMsg);
		builder.setPositiveButton(R.string.close_me, null);
		builder.show();
	}
}
