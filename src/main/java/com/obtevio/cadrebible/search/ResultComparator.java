package com.obtevio.cadrebible.search;

import com.obtevio.cadrebible.bookmark.Lesson;
import com.obtevio.cadrebible.book.Verse;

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
        if (o1 instanceof Verse && o2 instanceof Verse) {
            final Verse v1 = (Verse) o1;
            final Verse v2 = (Verse) o2;

            // In full mode, verses are grouped by book id only. Otherwise they sort by division,
            // book, chapter, then verse.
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
        } else if (o1 instanceof Lesson && o2 instanceof Lesson) {
            final Lesson n1 = (Lesson) o1;
            final Lesson n2 = (Lesson) o2;
            return n1.getName().compareTo(n2.getName());
        }
        return 0;
    }
}
