/*
 * Each message repositions both handles from webView.selectionBounds, so it can be sent again
 * whenever new bounds arrive. EndHandleUpdateHandler undoes the last step by removing the layer.
 */
package com.obtevio.cadrebible.widget;

import android.os.Handler;
import android.os.Message;

import com.blahti.drag.DragLayoutParams;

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
        // The params are changed in place and then set again so the layer lays the handle out at
        // the new x and y. They must already be DragLayoutParams, or the cast fails.
        DragLayoutParams sl = (DragLayoutParams) this.webView.startHandle.getLayoutParams();
        sl.x = this.webView.selectionBounds.left;
        sl.y = this.webView.selectionBounds.top;
        this.webView.startHandle.setLayoutParams(sl);
        DragLayoutParams el = (DragLayoutParams) this.webView.endHandle.getLayoutParams();
        // For example, bounds from 10,40 to 200,90 put the start handle at 10,40 and the end
        // handle at 200,90.
        el.x = this.webView.selectionBounds.right;
        el.y = this.webView.selectionBounds.bottom;
        this.webView.endHandle.setLayoutParams(el);
        // The layer is a child of the web view, so the handles scroll with the page.
        if (!this.webView.isDragLayerShown()) {
            this.webView.addView(this.webView.dragLayer);
        }
    }
}
