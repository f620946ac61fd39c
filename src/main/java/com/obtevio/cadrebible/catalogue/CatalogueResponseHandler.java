/*
 * Handles the authentication reply for verifyLicense. The lines are joined without separators and
 * cached on the catalogue, and the listener hears "true" when the text holds this book's title in
 * name tags, "false" otherwise. Errors pass straight through and progress is ignored.
 */
package com.obtevio.cadrebible.catalogue;

import com.obtevio.cadrebible.util.ResponseCallback;

class CatalogueResponseHandler implements ResponseCallback {

	CatalogueResponseHandler(BookCatalogue catalogue, Book book, ResultListener callback) {
		this.catalogue = catalogue;
		this.book = book;
		this.callback = callback;
	}

	final BookCatalogue catalogue;
	private final Book book;
	private final ResultListener callback;

	@Override
	public void onError(Exception e) {
		this.callback.onError(e);
	}

	@Override
	public void onResponseReceived(String[] response) {
		StringBuilder strBuf = new StringBuilder();
		for (String line : response) {
			strBuf.append(line);
		}
		this.catalogue.catalogueXml = strBuf.toString();
		if (this.catalogue.catalogueXml.indexOf("<name>" + this.book.getTitle() + "</name>") >= 0) {
			this.callback.onSuccess("true");
		} else {
			this.callback.onSuccess("false");
		}
	}

	@Override
	public void onProgress(float percent) {
	}

}
