/*
 * Handles a finished book download for the owning install task. A file under 172 bytes is read as
 * a one-line error message, which is reported, then the file is deleted and the queue advances.
 * Any larger file is passed to an UnzipTask for extraction. Progress and errors are forwarded to
 * the relay with the catalogue's current book.
 */
package com.obtevio.cadrebible.catalogue;

import com.obtevio.cadrebible.util.ResponseCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class DownloadCheckCallback implements ResponseCallback {
	final BookInstallTask owner;

	DownloadCheckCallback(BookInstallTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(Exception ex) {
		this.owner.catalogue.relay.onError(this.owner.catalogue.currentBook, ex);
	}

	@Override
	public void onProgress(float percent) { this.owner.catalogue.relay.onProgress(this.owner.catalogue.currentBook, percent); }

	@Override
	public void onResponseReceived(String[] paths) {
		// paths[0] is the downloaded file's location.
		File t = new File(paths[0]);
		BufferedReader reader;

		// A very small download holds an error message instead of the book archive.
		if (t.length() < 172) {
			try {
				reader = new BufferedReader(new FileReader(t));
				String returned = reader.readLine();

				reader.close();
				this.onError(new Exception(returned));
			}
			catch (Exception ex) {
				// Used when the short file cannot be read.
				this.onError(new Exception("Unable to download the book. A general error has occurred. Please try again later or contact support@bookapp.example for assistance."));
			}

			t.delete();
			// Called after the failed file is deleted so that the next queued book starts.
			this.owner.catalogue.processQueue();
		}
		else {
			new UnzipTask(this.owner.catalogue).execute(paths[0]);
		}
	}
}
