/*
 * Posted to the UI thread when a module download fails. It unregisters the listener for that file
 * from the catalogue, then shows an information dialog asking the user to try again, whose close
 * button only dismisses it.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.catalogue.BookEventListener;

class DownloadFailureDialogRunnable implements Runnable
{
	final DownloadListener owner;
	private final String fileName;
	private final BookEventListener listener;

	DownloadFailureDialogRunnable(final DownloadListener dl, final String fname,
			final BookEventListener bel)
	{
		owner = dl;
		fileName = fname;
		listener = bel;
	}

	@Override
	public void run()
	{
		// Because the listener is removed first, later catalogue events for this file no longer
		// reach the DownloadListener that posted this runnable.
		BookCatalogue.getInstance().removeListener(fileName, listener);
		final AlertDialog.Builder builder = new AlertDialog.Builder(owner.owner.activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.module_failed);
		builder.setMessage(R.string.please_try_again);
		builder.setPositiveButton(R.string.close_me, null);
		builder.show();
	}
}
