package com.obtevio.cadrebible.widget;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtevio.cadrebible.book.Annotation;

/**
 * A listener for when a user selects text in the webview.
 */
public interface SelectionListener {

    /**
     * Selection of text has finished
     */
    void onSelectionEnded(BTWebView v);

    /**
     * The selection toolbar can be shown above the supplied bounding rectangle.
     */
    void onSelectionRectReady(BTWebView v, Rect bounds);

    /**
     * Perform a generic text action on the supplied text, eg. share.
     */
    void onTextAction(BTWebView v, String text);

    /**
     * Perform an action using the words that intersect with the range of text
     * selected.
     */
    void onWordsAction(BTWebView v, Annotation[] words);

    /**
     * Do something with a double tap.
     *
     * @param motionEvent The details of where the double tap occurred.
     */
    boolean onDoubleTapped(MotionEvent motionEvent);

    /**
     * Do something with a single tap.
     *
     * @param e    The gesture details.
     * @param view The view where the tap was.
     */
    boolean onSingleTapped(MotionEvent e, BTWebView view);

    /**
     * A message from a 'after you've finished scrolling' listener.
     *
     * @param source The webview the scroll came from.
     */
    void onScrollStopped(BTWebView source);

    /**
     * Perform some action using the details of text highlight selected.
     */
    void onWordsHighlighted(BTWebView v, Annotation[] words);

    /**
     * Cancel an action.
     */
    void onSelectionCancelled();
}
