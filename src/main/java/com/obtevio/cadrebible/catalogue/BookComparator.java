/*
 * Orders books by title with String.compareTo, so case counts. A null book or a null title on
 * either side compares as equal.
 */
package com.obtevio.cadrebible.catalogue;

import java.util.Comparator;

class BookComparator implements Comparator
{
	final BookListAdapter adapter;
	BookComparator (BookListAdapter a)
	{
		adapter = a;
	}
	public int compareBooks (Book o1, Book o2)
	{
		int result = 0;
		if (o1 != null && o1.getTitle () != null && o2 != null && o2.getTitle () != null) result = o1.getTitle ().compareTo (o2.getTitle ());
		return result;
	}

	@Override
	public int compare (Object book1, Object book2)
	{
		return compareBooks ((Book)book1, (Book)book2);
	}
}
