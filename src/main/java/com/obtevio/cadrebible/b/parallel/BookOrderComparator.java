package com.obtevio.cadrebible.b.parallel;

import com.obtevio.cadrebible.catalogue.Book;

import java.util.Comparator;

/**
 * Orders checked books by their position in the saved list, the rest by title.
 */
class BookOrderComparator implements Comparator {
	
	final ParallelPanel panel;

	BookOrderComparator(ParallelPanel panel) {
		this.panel = panel;
	}

	/**
	 * Order Book by placement in the parallel books list - if not in the list
	 * go to title order
	 */
	public int compareBooks(Book b1, Book b2) {
		int i1 = panel.parallelBooks.indexOf(b1.getId());
		// Books missing from the list sort after all listed ones; two unlisted books give 0 and
		// fall back to title.
		i1 = i1 == -1 ? Integer.MAX_VALUE : i1;
		int i2 = panel.parallelBooks.indexOf(b2.getId());
		i2 = i2 == -1 ? Integer.MAX_VALUE : i2;
		int val = i1 - i2;

		val = val == 0 ? b1.getTitle().compareTo(b2.getTitle()) : val;
		return val;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareBooks((Book) o1, (Book) o2);
	}
	
}
