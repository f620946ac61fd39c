/*
 * Redraw requests arrive as messages and run on the looper of the thread that created the handler.
 * Their contents are ignored.
 */
package com.obtevio.cadrebible.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Redraws the web view after the selection changed, and asks the selection toolbar, when one is
 * shown, to prepare its menu again.
 */
class InvalidateHandler extends Handler {

    final BTWebView webView;

    InvalidateHandler(BTWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        this.webView.invalidate();
        if (this.webView.actionMode != null) {
            this.webView.actionMode.invalidate();
        }
    }
}
