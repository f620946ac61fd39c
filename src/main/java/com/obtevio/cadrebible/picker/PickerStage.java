/*
 * Steps of the reference picker, in the order the grid listeners move through them.
 */
package com.obtevio.cadrebible.picker;

enum PickerStage
{
	CHOOSE_SECTION,
	CHOOSE_BOOK,
	CHOOSE_CHAPTER,
	CHOOSE_VERSE
}
