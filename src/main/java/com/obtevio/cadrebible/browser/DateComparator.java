/*
 * Orders HistoryAdapter's group keys: book-id strings alphabetically when grouping by title,
 * otherwise dates with the newest day first.
 */
package com.obtevio.cadrebible.browser;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

class DateComparator implements Comparator<Object> {
	final HistoryPanel owner;
	private Calendar startCalendar;
	private Calendar endCalendar;

	DateComparator(HistoryPanel owner) {
		this.owner = owner;
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
	}

	public int compare(Object start, Object end) {
		// groupByTitle is read on every call, and any pair of mismatched types compares as equal.
		if (owner.groupByTitle) {
			if ((start instanceof String) && (end instanceof String)) {
				return ((String) start).compareTo(((String) end));
			}
			return 0;
		}
		if ((start instanceof Date) && (end instanceof Date)) {
			startCalendar.setTime(((Date) start));
			endCalendar.setTime(((Date) end));
			// Times on the same year and day-of-year return 0, so a TreeMap treats them as one
			// key. Different days compare end against start, which puts later days first.
			if ((startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR))
					|| (startCalendar.get(Calendar.DAY_OF_YEAR) != endCalendar.get(Calendar.DAY_OF_YEAR))) {

				return ((Date) end).compareTo(((Date) start));
			}
		}
		return 0;
	}
}
