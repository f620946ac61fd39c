/*
 * Orders the picker's entry keys, which loadEntries builds as "division:book:name". In
 * alphabetical mode it compares the names; otherwise it compares the division and then the book
 * number.
 */
package com.obtevio.cadrebible.crossref;

import java.util.Comparator;

class ReferenceComparator implements Comparator<String> {
	
	final ReferencePicker picker;

	ReferenceComparator(ReferencePicker rp) { picker = rp; }
	
	/**
	 * The entries TreeMap treats a zero result as the same key, so two entries that compare equal
	 * here keep only one value.
	 */
	public int compareReferences(String a, String b) {
		int result;
		String[] s1 = a.split("[:]");
		String[] s2 = b.split("[:]");
		if(picker.alphabetical) {
			// If only one name starts with a digit, that first character is stripped before
			// comparing, unless the other name contains the rest. For example, "2 Kings" against
			// "Luke" compares "Kings" with "Luke", but against "Kings" the stripped text is found,
			// so "2 Kings" is compared whole.
			String s1r = s1[2];
			String s2r = s2[2];
			if(Character.isDigit(s1r.charAt(0)) && !Character.isDigit(s2[2].charAt(0))) {
				s1r = s1r.substring(1).trim();
				if(s2[2].indexOf(s1r) >= 0) {
					s1r = s1[2];
				}
			}
			if(Character.isDigit(s2r.charAt(0)) && !Character.isDigit(s1[2].charAt(0))) {
				s2r = s2r.substring(1).trim();
				if(s1[2].indexOf(s2r) >= 0) {
					s2r = s2[2];
				}
			}
			result = s1r.compareTo(s2r);
		}
		else {
			// For example, "2:1:…" sorts after "1:39:…" because the divisions differ, and book
			// numbers are compared only within the same division.
			int i1 = Integer.parseInt(s1[0]);
			int i2 = Integer.parseInt(s2[0]);
			if(i1 == i2) result = (Integer.parseInt(s1[1]) - Integer.parseInt(s2[1]));
			else result = (i1 - i2);
		}
		return result;
	}
	
	@Override
	public int compare(String a, String b) { return compareReferences(a, b); }
}
