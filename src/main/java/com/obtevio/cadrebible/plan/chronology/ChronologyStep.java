/*
 * Holds the result of one move in a reading order: the chronology step ID and the new verse, plus
 * the verse left and verse entered when findStep crosses into another step; both are null for
 * every other move. Its fields are final but the Passages they hold are shared, not copied.
 */
package com.obtevio.cadrebible.plan.chronology;

import com.obtevio.cadrebible.book.Passage;

public class ChronologyStep {
    private final long  chronologyId;
    private final Passage reference;
    private final Passage fromReference;
    private final Passage toReference;

    protected ChronologyStep(final long chronologyId, final Passage reference) {
        this(chronologyId, reference, null, null);
    }

    protected ChronologyStep(final long chronologyId, final Passage reference, final Passage fromReference, final Passage toReference) {
        this.chronologyId = chronologyId;
        this.reference = reference;
        this.fromReference = fromReference;
        this.toReference = toReference;
    }

    public long getChronologyId() {
        return chronologyId;
    }

    public Passage getReference() {
        return reference;
    }

    public Passage getFromReference() {
        return fromReference;
    }

    public Passage getToReference() {
        return toReference;
    }
}
