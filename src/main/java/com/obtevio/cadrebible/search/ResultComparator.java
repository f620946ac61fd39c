/*
 * Orders the mixed list of search results: passages first, then margin notes, then anything else.
 * Items of the same type are compared by that type's own rule.
 */
package com.obtevio.cadrebible.search;

import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.book.Passage;

import java.util.Comparator;

/**
 * Utility class for sorting mixed object results.
 */
class ResultComparator implements Comparator<Object> {

    final SearchView searchView;

    ResultComparator(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        if (o1 instanceof Passage && o2 instanceof Passage) {
            final Passage v1 = (Passage) o1;
            final Passage v2 = (Passage) o2;

            // In full mode, passages compare by book id alone, and because Collections.sort is
            // stable, ties keep their search order. Otherwise the order is division, book,
            // chapter, then verse, and each key is compared only when all earlier keys are equal.
            if (searchView.fullMode) {
                return v1.getBookId().compareTo(v2.getBookId());
            } else {
                int diff = v1.getDivision() - v2.getDivision();
                if (diff == 0)
                    diff = v1.getBook() - v2.getBook();
                if (diff == 0)
                    diff = v1.getChapter() - v2.getChapter();
                if (diff == 0)
                    diff = v1.getVerse() - v2.getVerse();
                return diff;
            }
        } else if (o1 instanceof MarginNote && o2 instanceof MarginNote) {
            final MarginNote n1 = (MarginNote) o1;
            final MarginNote n2 = (MarginNote) o2;
            return n1.getName().compareTo(n2.getName());
        }
        // Mixed or unknown types fall back to typeRank. For example, a passage against a note
        // compares 0 with 1, which gives a negative result.
        return Integer.compare(typeRank(o1), typeRank(o2));
    }

    private static int typeRank(final Object o) {
        if (o instanceof Passage)
            return 0;
        if (o instanceof MarginNote)
            return 1;
        return 2;
    }
}
