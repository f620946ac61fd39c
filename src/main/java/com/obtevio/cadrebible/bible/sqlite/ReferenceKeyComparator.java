/*
 * Orders the picker's entry keys of the form "section:book:name", either by book name when the
 * picker is alphabetical or by section and then book number otherwise.
 */
package com.obtevio.cadrebible.bible.sqlite;

import java.util.Comparator;

class ReferenceKeyComparator implements Comparator
{
	final ReferencePicker picker;
	ReferenceKeyComparator(ReferencePicker picker) { this.picker = picker; }
	public int compareKeys(String s1, String s2)
	{
		String[] k1 = s1.split("[:]");
		String[] k2 = s2.split("[:]");
		int result;
		if (picker.alphabetical) {
			String v1 = k1[2];
			String v2 = k2[2];
			// A name with a leading number sorts without it, unless the other name contains the rest
			if (Character.isDigit(v1.charAt(0)) && (!Character.isDigit(k2[2].charAt(0)))) {
				// For example "2 Kings" against "Judges" compares as "Kings", but against "Kings"
				// it stays "2 Kings", because the other name contains "Kings".
				v1 = v1.substring(1).trim();
				if (k2[2].indexOf(v1) >= 0) { v1 = k1[2]; }
			}
			if (Character.isDigit(v2.charAt(0)) && (!Character.isDigit(k1[2].charAt(0)))) {
				v2 = v2.substring(1).trim();
				if (k1[2].indexOf(v2) >= 0) { v2 = k2[2]; }
			}
			result = v1.compareTo(v2);
		} else {
			// Section ids are compared first; the book number only breaks ties.
			int book1 = Integer.parseInt(k1[0]);
			int book2 = Integer.parseInt(k2[0]);
			if (book1 == book2) {
				result = Integer.parseInt(k1[1]) - Integer.parseInt(k2[1]);
			} else {
				result = book1 - book2;
			}
		}
		return(result);
	}
	public int compare(Object obj1, Object obj2)
	{
		return compareKeys((String)obj1, (String)obj2);
	}
}
