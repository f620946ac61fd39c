package com.obtevio.cadrebible.widget;

/**
 * A listener told each time a CustomWebView is invalidated. It is called on every invalidate, so
 * the work it does must stay quick.
 */
public interface InvalidateListener {

    /**
     * The web view has just been invalidated.
     */
    void onInvalidate();
}
