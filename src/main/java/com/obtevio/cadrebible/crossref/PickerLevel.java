/*
 * The steps of the reference picker, from section down to verse; TileClickListener moves forward
 * through them in this order.
 */
package com.obtevio.cadrebible.crossref;

enum PickerLevel {
	
	CHOOSE_SECTION,

	CHOOSE_BOOK,
	
	CHOOSE_CHAPTER,
	
	CHOOSE_VERSE
}
