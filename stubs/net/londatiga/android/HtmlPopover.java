/*
 * Stand-in for the net.londatiga popup bubble, written for this project (the
 * library is not served). Only the members the project calls are here.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

/**
 * A popup bubble that shows a piece of HTML in a WebView, anchored under a view. Links in the
 * HTML go to the given WebViewClient. The size sets the bubble's share of the screen width.
 */
public class HtmlPopover {

	private final WebView webView;

	private final PopupWindow window;

	private String html;

	public HtmlPopover(Context context, WebViewClient linkHandler, PopoverSize size) {
		webView = new WebView(context);
		webView.setWebViewClient(linkHandler);
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		float share = size == PopoverSize.LARGE ? 0.9f : size == PopoverSize.MEDIUM ? 0.7f : 0.5f;
		window = new PopupWindow(webView, (int) (screenWidth * share), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xfff2f2f2));
		window.setOutsideTouchable(true);
	}

	/**
	 * Shows the HTML in the bubble under the anchor view.
	 */
	public void show(View anchor, String html) {
		this.html = html;
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		window.showAsDropDown(anchor);
	}

	/**
	 * @return the HTML the bubble shows, or null before it is shown
	 */
	public String getHtml() {
		return html;
	}

	public void closePopup() {
		window.dismiss();
	}
}
