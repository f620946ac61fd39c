/*
 * Orders books by title with String.compareTo; the adapter passes it to the catalogue when
 * fetching a section's books.
 */
package com.obtevio.cadrebible.catalogue;

import java.util.Comparator;

class TitleComparator implements Comparator {

    final ExpandableBookAdapter adapter;

    TitleComparator(ExpandableBookAdapter adapter) {
        this.adapter = adapter;
    }

    public int compareTitles(Book song1, Book song2) {
        // A null book or a null title on either side counts as equal, so the result is 0.
        return song1 != null && song1.getTitle() != null && song2 != null && song2.getTitle() != null
                ? song1.getTitle().compareTo(song2.getTitle())
                : 0;
    }

    public int compare (Object object1, Object object2) {
        return compareTitles((Book)object1,(Book)object2);
    }
}
