/*
 * When run, calls the page's findTopVerse JavaScript function in the given book web view through a
 * javascript URL.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.widget.BTWebView;

class FindTopVerseRunner implements Runnable {
    final MainActivity activity;
    private final BTWebView webView;

    FindTopVerseRunner(final MainActivity activity,
                       final BTWebView bookView) {
        this.activity = activity;
        webView = bookView;
    }

    @Override
    public void run() {
        // Must run on the UI thread, as WebView calls require.
        webView.loadUrl("javascript:findTopVerse()");
    }
}
