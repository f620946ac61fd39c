/*
 * The four picker levels, from section down to verse, that decide the grid's contents and columns.
 */
package com.obtevio.cadrebible.bible.sqlite;

enum PickerLevel
{
	CHOOSE_SECTION, CHOOSE_BOOK, CHOOSE_CHAPTER, CHOOSE_VERSE
}
