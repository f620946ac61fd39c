package com.obtevio.cadrebible.plan.chronology;

import com.obtevio.cadrebible.book.Verse;

/**
 * A strategy for ordering plan verses, from first verse through successive steps to last verse.
 */
public interface ChronologyOrder {
    String getName();
    Verse getFirstVerse(final Verse startReference, final String selectedBooks);
    ChronologyStep getNextStep(final long chronologyId, final Verse startReference, final String plan);
    Verse getLastVerse(Verse startReference, String selectedBooks);
    /**
     * Frees any resources held by the ordering.
     */
    void release();
}
