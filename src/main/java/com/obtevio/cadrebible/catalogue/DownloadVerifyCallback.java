/*
 * Checks a downloaded book file for the owning install task. If it is shorter than 172 bytes, its
 * first line is reported as an error, the file is deleted and the queue advances. Otherwise the
 * file is handed to an UnzipTask. Progress and errors are relayed with the catalogue's current
 * book.
 */
package com.obtevio.cadrebible.catalogue;

import com.obtevio.cadrebible.util.ResponseCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class DownloadVerifyCallback implements ResponseCallback {
	final BookInstallTask owner;

	DownloadVerifyCallback(BookInstallTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(Exception ex) {
		this.owner.catalogue.relay.onError(this.owner.catalogue.currentBook, ex);
	}

	@Override
	public void onProgress(float percent) {
		this.owner.catalogue.relay.onProgress(this.owner.catalogue.currentBook, percent);
	}

	@Override
	public void onResponseReceived(String[] paths) {
		// The first path is the downloaded file.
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
				// A fixed message replaces the file's text when the file cannot be read.
				this.onError(new Exception("Unable to download the book. A general error has occurred. Please try again later or contact support@bookapp.example for assistance."));
			}

			t.delete();
			// Moves on to the next queued item after the download is rejected.
			this.owner.catalogue.processQueue();
		}
		else {
			new UnzipTask(this.owner.catalogue).execute(paths[0]);
		}
	}
}
