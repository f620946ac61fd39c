/*
 * Runs one queued job from BookCatalogue on a background thread. When the catalogue has no current
 * book it downloads the catalogue; a remote book gets a GetBook request carrying credentials, and
 * any other book a direct zip download. The task only issues requests: the callbacks passed to
 * Utils.sendRequest carry the results on, and onPostExecute clears the catalogue's task reference.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.obtevio.cadrebible.util.Utils;

import java.util.HashMap;
import java.util.Map;

class BookInstallTask extends AsyncTask {

	BookInstallTask(BookCatalogue catalogue) {
		this.catalogue = catalogue;
	}

	final BookCatalogue catalogue;

	private void downloadCatalogue() {
		Map<String, String> params = new HashMap<String, String>();

		// These parameters identify the platform and SDK level; the response goes to
		// CatalogueSaver.
		params.put("PlatformName", "Android");
		params.put("PlatformVersion", "" + Build.VERSION.SDK_INT);
		params.put("CadreBibleVersion", "131");
		params.put("NoCompression", "true");

		Utils.sendRequest("http://catalogue-host.example/products/reader/latest/XmlCatalogue.php", params, false, true,
				new CatalogueSaver(this));
	}

	private void fetchBookCredentials() {
		SharedPreferences settings = Utils.getPreferences();
		String user = settings.getString("CadreBibleUserName", Utils.getStringSetting("CadreBibleUserName"));
		String pass = settings.getString("CadreBiblePassword", Utils.getStringSetting("CadreBiblePassword"));
		String product = this.catalogue.currentBook.getId();
		// Falls back only when both stored values are null or empty; a user name without a
		// password is sent as it is.
		if ((user == null || "".equals(user)) && (pass == null || "".equals(pass))) {
			byte[][] params = this.catalogue.getFallbackCredentials();
			user = new String(params[0]);
			pass = new String(params[1]);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", user);
		params.put("password", pass);
		params.put("product", product);
		Utils.sendRequest("GetBook", params, true, false, false, new DownloadCheckCallback(this));
	}

	private void downloadBookZip() {
		Utils.sendRequest("http://catalogue-host.example/products/reader/books/" + this.catalogue.currentBook.getId()
				+ ".zip", null, true, true, new DownloadVerifyCallback(this));
	}

	/**
	 * Depends on currentBook being set before execute, which processQueue does; the thread is
	 * renamed after the book id to mark the work in thread lists.
	 */
	protected Void installBook(Void... params) {
		if (this.catalogue.currentBook != null) {
			Thread.currentThread().setName("BookInstaller " + this.catalogue.currentBook.getId());
		}
		if (this.catalogue.currentBook == null) {
			downloadCatalogue();
		} else {
			if (this.catalogue.currentBook.isRemote()) {
				fetchBookCredentials();
			} else {
				downloadBookZip();
			}
		}
		return null;
	}

	protected void onInstallFinished(Void result) {
		super.onPostExecute(result);
		this.catalogue.installTask = null;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return installBook((Void[]) arg0);
	}

	@Override
	protected void onPostExecute(Object result) {
		onInstallFinished((Void) result);
	}

}
