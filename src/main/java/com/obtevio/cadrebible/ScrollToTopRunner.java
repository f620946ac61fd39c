/*
 * When run, calls findTopVerse in the page of the web view it was given, the same call the
 * top-verse finder runner makes.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.widget.BTWebView;

class ScrollToTopRunner implements Runnable {
    final MainActivity activity;
    private final BTWebView webView;

    ScrollToTopRunner(final MainActivity activity,
                      final BTWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.loadUrl("javascript:findTopVerse()");
    }
}
