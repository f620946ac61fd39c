package com.obtevio.cadrebible.widget;

import android.os.Handler;
import android.os.Message;

import com.blahti.drag.g;

/**
 * Places the start handle at the top left and the end handle at the bottom right of the
 * selection bounds, then shows the drag layer over the page, so the handles sit on the selection
 * and a drag reports back the corner the page gave.
 */
class StartHandleUpdateHandler extends Handler {

    final BTWebView webView;

    StartHandleUpdateHandler(BTWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        // Without bounds from the page there is nowhere to put the handles yet.
        if (this.webView.selectionBounds == null) {
            return;
        }
        g sl = (g) this.webView.startHandle.getLayoutParams();
        sl.a = this.webView.selectionBounds.left;
        sl.b = this.webView.selectionBounds.top;
        this.webView.startHandle.setLayoutParams(sl);
        g el = (g) this.webView.endHandle.getLayoutParams();
        el.a = this.webView.selectionBounds.right;
        el.b = this.webView.selectionBounds.bottom;
        this.webView.endHandle.setLayoutParams(el);
        // The layer is a child of the web view, so the handles scroll with the page.
        if (!this.webView.isDragLayerShown()) {
            this.webView.addView(this.webView.dragLayer);
        }
    }
}
