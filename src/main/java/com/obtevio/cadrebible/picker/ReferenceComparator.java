/*
 * Orders the picker's division:book:name keys either by book name or by division and then book,
 * reading the picker's alphabetical flag on every comparison.
 */
package com.obtevio.cadrebible.picker;

import java.util.Comparator;

class ReferenceComparator implements Comparator {
	final ReferencePicker picker;

	ReferenceComparator(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	public int compareReferences(String first, String second) {
		int i;
		// Each key needs at least three colon-separated parts and a non-empty name; a name that
		// contains a colon is cut at the first one.
		String[] leftItems = first.split("[:]");
		String[] rightItems = second.split("[:]");
		if (picker.alphabetical) {
			String l = leftItems[2];
			String r = rightItems[2];
			// Ignore a leading book number, unless the other name is the same book without it
			if (Character.isDigit(l.charAt(0))
					&& !Character.isDigit(rightItems[2].charAt(0))) {
				// Drops only one leading character. E.g. "2 Kings" against "Luke" compares "Kings"
				// with "Luke", but against "Kings" the full name is kept, so "2 Kings" sorts
				// first.
				l = l.substring(1).trim();
				if (rightItems[2].indexOf(l) >= 0) {
					l = leftItems[2];
				}
			}
			if (Character.isDigit(r.charAt(0))
					&& !Character.isDigit(leftItems[2].charAt(0))) {
				r = r.substring(1).trim();
				if (leftItems[2].indexOf(r) >= 0) {
					r = rightItems[2];
				}
			}
			i = l.compareTo(r);
		} else {
			int o1 = Integer.parseInt(leftItems[0]);
			int o2 = Integer.parseInt(rightItems[0]);
			if (o1 == o2) {
				o1 = Integer.parseInt(leftItems[1]);
				o2 = Integer.parseInt(rightItems[1]);
				// Positions are compared by subtraction; an equal division and book give 0, and
				// the TreeMap then keeps a single entry.
				i = o1 - o2;
			} else {
				i = o1 - o2;
			}
		}
		return i;
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareReferences((String) object1, (String) object2);
	}
}
