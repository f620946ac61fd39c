package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.book.Passage;

/** Interface for handling the choice of one or more passages. */
public interface ItemsListener {
    /**
     * Called for a single choice.
     */
    void onPassageChosen(Passage ref);
    /**
     * Called when several passages are chosen at once.
     */
    void onPassagesChosen(Passage[] refs);
}
