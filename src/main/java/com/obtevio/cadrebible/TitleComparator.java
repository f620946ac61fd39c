/*
 * Orders catalogue Book objects by title with String.compareTo, which compares UTF-16 char values,
 * so case affects the order.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.catalogue.Book;

import java.util.Comparator;

class TitleComparator implements Comparator {
	TitleComparator(MainActivity activity_) {
		activity = activity_;
	}
	final MainActivity activity;
	public int compareTitles(Book obj1, Book obj2) {
		return obj1.getTitle().compareTo(obj2.getTitle());
	}
	@Override
	public int compare(Object obj1, Object obj2) {
		// An argument that is not a Book throws ClassCastException, and a null title throws
		// NullPointerException.
		return compareTitles((Book) obj1, (Book) obj2);
	}
}
