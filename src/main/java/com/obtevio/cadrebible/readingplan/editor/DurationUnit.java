/*
 * Units for a plan's length, stored by ordinal, so order matters.
 */
package com.obtevio.cadrebible.readingplan.editor;

public enum DurationUnit {
	YEARS,
	MONTHS,
	WEEKS,
	DAYS
}
