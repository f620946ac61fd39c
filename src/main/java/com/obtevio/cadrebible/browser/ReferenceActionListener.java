package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.book.Passage;

/** Interface for handling user actions in the reference history panel. */
public interface ReferenceActionListener {
    /**
     * Called when the history list itself changes.
     */
    void onListChanged();
    /**
     * windowNum identifies which window the passage should open in.
     */
    void onReferenceSelected(Passage ref, int windowNum);
}
