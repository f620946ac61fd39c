/*
 * Contract for a reading order: first and last verse of a book selection, the next step from a
 * verse, and a release hook.
 */
package com.obtevio.cadrebible.plan.chronology;

import com.obtevio.cadrebible.book.Passage;

public interface ChronologyOrder {
    String getName();
    Passage getFirstVerse(final Passage startReference, final String selectedBooks);
    ChronologyStep getNextStep(final long chronologyId, final Passage startReference, final String plan);
    Passage getLastVerse(Passage startReference, String selectedBooks);
    void release();
}
