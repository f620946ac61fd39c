/*
 * Forwards double taps and confirmed single taps from a GestureDetector to the web view's
 * actionListener, reporting them as unconsumed when no listener is set.
 */
package com.obtevio.cadrebible.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    final BTWebView webView;

    TapGestureListener(BTWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Short-circuits to false with no listener, so the detector treats the double tap as
        // unhandled.
        return this.webView.actionListener != null && this.webView.actionListener
                .onDoubleTapped(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A confirmed single tap always closes any open selection action mode, even when no
        // listener handles the tap.
        this.webView.finishActionMode();
        if (this.webView.actionListener != null) {
            return this.webView.actionListener.onSingleTapped(e, this.webView);
        } else {
            return super.onSingleTapConfirmed(e);
        }
    }
}
