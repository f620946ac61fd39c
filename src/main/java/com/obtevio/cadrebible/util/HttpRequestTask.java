/*
 * doInBackground casts its six parameters in the fixed order above and keeps the callback and
 * progress flag in fields for the UI-thread methods. The whole transfer runs inside one try, and
 * any failure is returned as the Exception object. onPostExecute therefore decides between onError
 * and onResponseReceived, and it is the only place the outcome reaches the callback.
 */
package com.obtevio.cadrebible.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends one request to the book server on a background thread, run as execute(path, callback,
 * secure, absoluteUrl, showProgress, noCache). It reports progress (0..1) and then either the
 * lines of the reply or, for a secure download, the path of a temporary file holding the body.
 * Relative paths go to the base URL of the ServerUrl setting, and the host part of an absolute
 * URL is replaced by that same base, so every request reaches the server the setting names.
 */
class HttpRequestTask extends AsyncTask<Object, Float, Object> {

	private static final String SERVER_SETTING = "ServerUrl";

	/**
	 * Set in doInBackground and read later on the UI thread by onProgressUpdate and onPostExecute.
	 */
	private ResponseCallback callback;
	private boolean showProgress;

	private static String getServerUrl() {
		SharedPreferences prefs = Utils.getPreferences();
		// When there are no preferences, the built-in setting is used directly.
		String base = prefs != null ? prefs.getString(SERVER_SETTING, Utils.getStringSetting(SERVER_SETTING))
				: Utils.getStringSetting(SERVER_SETTING);
		// Adds a slash when it is missing, so base "srv/api" and path "books" give
		// "srv/api/books".
		return base.endsWith("/") ? base : base + "/";
	}

	static String resolveUrl(String path, boolean absoluteUrl) {
		if (absoluteUrl) {
			path = path.replaceFirst("^[A-Za-z]+://[^/]*/?", "");
		}
		return getServerUrl() + path;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String path = (String) params[0];
		callback = (ResponseCallback) params[1];
		boolean secure = (Boolean) params[2];
		boolean absoluteUrl = (Boolean) params[3];
		showProgress = (Boolean) params[4];
		boolean noCache = (Boolean) params[5];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(resolveUrl(path, absoluteUrl)).openConnection();
			// With noCache set, the connection's local cache use is turned off and a standard
			// no-cache header is also sent.
			connection.setUseCaches(!noCache);
			if (noCache) {
				connection.setRequestProperty("Cache-Control", "no-cache");
			}
			// This is -1 when the server sends no length; progress is then never published.
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			File file = null;
			OutputStream out;
			if (secure) {
				// A secure body goes to a temporary file rather than memory, and the caller gets
				// its path as the single array element.
				file = File.createTempFile("download", ".tmp");
				out = new FileOutputStream(file);
			} else {
				out = new ByteArrayOutputStream();
			}
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
				total += read;
				if (showProgress && length > 0) {
					// For example, 4096 of 16384 bytes read publishes 0.25.
					publishProgress(total / (float) length);
				}
			}
			in.close();
			out.close();
			connection.disconnect();
			if (secure) {
				return new String[] { file.getPath() };
			}
			ArrayList<String> lines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(((ByteArrayOutputStream) out).toByteArray()), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			return lines.toArray(new String[0]);
		} catch (Exception e) {
			// Returned rather than thrown, so that onPostExecute can deliver it on the UI thread.
			return e;
		}
	}

	@Override
	protected void onProgressUpdate(Float... values) {
		callback.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Exception) {
			callback.onError((Exception) result);
		} else {
			// Any result that is not an exception is one of the two String arrays built in
			// doInBackground.
			callback.onResponseReceived((String[]) result);
		}
	}
}
