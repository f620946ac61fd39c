/*
 * One instance serves both handles. Each handle's tag says which one it is, and the result of
 * startDrag decides whether the touch is consumed.
 */
package com.obtevio.cadrebible.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the two selection handles. A touch down on a handle makes it the active
 * handle, from the tag set in createDragLayer, and starts dragging it in the drag layer.
 */
class HandleTouchListener implements View.OnTouchListener {

    final BTWebView webView;

    HandleTouchListener(BTWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the touch down starts a drag; the drag layer takes the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The tag must be an Integer, because a missing tag throws when it is unboxed.
            this.webView.activeHandle = (Integer) v.getTag();
            return this.webView.startDrag(v);
        }
        return false;
    }
}
