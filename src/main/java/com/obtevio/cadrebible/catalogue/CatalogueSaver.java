/*
 * Receives downloaded catalogue text for the owning install task. It writes the text to a
 * ".download" file in the library directory, renames that file to the catalogue file, reloads the
 * catalogue and reports the install with no book. On error it reloads the current catalogue and
 * passes the exception to the relay.
 */
package com.obtevio.cadrebible.catalogue;

import com.obtevio.cadrebible.util.ResponseCallback;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.io.PrintWriter;

class CatalogueSaver implements ResponseCallback {
	final BookInstallTask owner;

	CatalogueSaver(BookInstallTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(Exception ex) {
		this.owner.catalogue.loadCatalogue();
		this.owner.catalogue.relay.onError(null, ex);
	}

	@Override
	public void onProgress(float percent) { this.owner.catalogue.relay.onProgress(this.owner.catalogue.currentBook, percent); }

	@Override
	public void onResponseReceived(String[] paths) {
		String activeLibrary = Utils.getLibraryDirectory();
		PrintWriter writer;

		// With no library directory, nothing is written and no callback is made.
		if (activeLibrary != null) {
			// Writing to a temporary name first means the catalogue file is replaced only after
			// every piece has been written.
			File catFile = new File(activeLibrary + File.separator + "CadreBibleCatalogue.xml.download");

			try {
				writer = new PrintWriter(catFile);
				// The response pieces are written in order, with no separators.
				for (String s : paths) {
					writer.print(s);
				}
				writer.close();

				catFile.renameTo(new File(activeLibrary + File.separator + "CadreBibleCatalogue.xml"));
				this.owner.catalogue.loadCatalogue();
				this.owner.catalogue.relay.onInstalled(null);
			}
			catch (Exception ex) {
				this.owner.catalogue.relay.onError(null, ex);
			}
		}
	}
}
