package com.obtevio.cadrebible.catalogue;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtevio.cadrebible.settings.LegacySettingsActivity;

import java.net.URI;

class LoginWebViewClient extends WebViewClient {

	LoginWebViewClient(BookViewPopulator bookView) {
		this.bookView = bookView;
	}

	final BookViewPopulator bookView;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		URI uri = null;
		String urlScheme = null;
		String urlHost = null;
		boolean result;
		try {
			uri = new URI(url);
			urlScheme = uri.getScheme();
			urlHost = uri.getHost();
		} catch (Exception e) {
		}
		// Scheme and host must both match exactly; a parse failure leaves uri null and takes the
		// default branch.
		if (uri == null || !"internal".equals(urlScheme) || urlHost == null || !"login".equals(urlHost)) {
			result = super.shouldOverrideUrlLoading(view, url);
		} else {
			Intent intent = new Intent(this.bookView.context, LegacySettingsActivity.class);
			intent.setAction("com.obtevio.cadrebible.settings.ACCOUNT");
			this.bookView.context.startActivity(intent);
			this.bookView.loginPopup.closePopup();
			result = true;
		}
		return result;
	}

}
