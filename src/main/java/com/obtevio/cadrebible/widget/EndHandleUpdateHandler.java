/*
 * Runs on the looper of the thread that created the handler. The message contents are ignored, and
 * a message is a no-op when the layer is already off.
 */
package com.obtevio.cadrebible.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Hides the selection handles at the end of selection mode by taking the drag layer off the web
 * view, so isDragLayerShown is false again for the next selection.
 */
class EndHandleUpdateHandler extends Handler {

    final BTWebView webView;

    EndHandleUpdateHandler(BTWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        if (this.webView.isDragLayerShown()) {
            this.webView.removeView(this.webView.dragLayer);
        }
    }
}
