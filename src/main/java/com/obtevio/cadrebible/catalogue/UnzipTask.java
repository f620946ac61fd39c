/*
 * Background task that extracts the downloaded archive at the given path into the library
 * directory. It names its thread after the current book's id and reports through an UnzipListener.
 */
package com.obtevio.cadrebible.catalogue;

import android.os.AsyncTask;

import com.obtevio.cadrebible.util.Utils;

class UnzipTask extends AsyncTask {
	final BookCatalogue owner;

	UnzipTask(BookCatalogue owner) {
		super();
		this.owner = owner;
	}

	protected Void unzip(String... paths) {
		// Requires currentBook to be set before execution.
		Thread.currentThread().setName("Unzipper " + this.owner.currentBook.getId());
		String activeLibrary = Utils.getLibraryDirectory();

		Utils.extractZip(paths[0], activeLibrary, new UnzipListener(this), true);
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The first parameter must be the archive path as a String.
		return this.unzip((String) params[0]);
	}
}
