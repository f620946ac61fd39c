/*
 * Comparator that orders ReferenceHistoryItem objects newest first by their dates.
 */
package com.obtevio.cadrebible.browser;

import java.util.Comparator;

class ReferenceDateComparator implements Comparator {
    final HistoryPanel owner;

    ReferenceDateComparator(HistoryPanel owner) {
        this.owner = owner;
    }

    public int compareDates(ReferenceHistoryItem lhs, ReferenceHistoryItem rhs) {
        // The arguments are swapped to reverse the natural order: when lhs is later than rhs the
        // result is negative, so lhs sorts ahead.
        return rhs.getDate().compareTo(lhs.getDate());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareDates((ReferenceHistoryItem) obj, (ReferenceHistoryItem) obj2);
    }
}
