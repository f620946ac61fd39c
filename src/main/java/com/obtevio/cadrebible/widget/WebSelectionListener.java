package com.obtevio.cadrebible.widget;

/**
 * A Listener that will be informed when a user selects words in the web view.
 */
public interface WebSelectionListener {
    /**
     * Called from the Javascript with the width of the rendered content.
     *
     * @param contentWidth The content width as reported by Javascript.
     */
    void onContentWidthChanged(float contentWidth);

    /**
     * Called when displaying an error.
     *
     * @param message The error message.
     */
    void onJsError(String message);

    /**
     * The user has changed the selection within the book.
     *
     * @param range     The range of text that has been selected.
     * @param text      The text that has been selected.
     * @param rect      The bounding rectangle of the selection.
     * @param wordRange The range of text that has been selected taking into
     *                  account partially selected words.
     */
    void onSelectionChanged(String range, String text, String rect, String wordRange);

    /**
     * The page has started the selection mode.
     */
    void onSelectionModeStarted();

    /**
     * The page has ended the selection mode.
     */
    void onSelectionModeEnded();
}
