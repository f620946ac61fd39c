package com.obtevio.cadrebible.plan.chronology;

import com.obtevio.cadrebible.book.Verse;

/**
 * One advance of a reading plan. fromReference and toReference are set only when the move jumped
 * from one step to the next, and are null otherwise.
 */
public class ChronologyStep {
    private final long  chronologyId;
    private final Verse reference;
    private final Verse fromReference;
    private final Verse toReference;

    protected ChronologyStep(final long chronologyId, final Verse reference) {
        this(chronologyId, reference, null, null);
    }

    protected ChronologyStep(final long chronologyId, final Verse reference, final Verse fromReference, final Verse toReference) {
        this.chronologyId = chronologyId;
        // Verses are held as given. Both may be the same object, as in findStep's jump case.
        this.reference = reference;
        this.fromReference = fromReference;
        this.toReference = toReference;
    }

    public long getChronologyId() {
        return chronologyId;
    }

    public Verse getReference() {
        return reference;
    }

    public Verse getFromReference() {
        return fromReference;
    }

    public Verse getToReference() {
        return toReference;
    }
}
