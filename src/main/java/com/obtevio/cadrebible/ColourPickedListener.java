/*
 * Applies the colour chosen in the full picker as the highlight colour, reaching the activity
 * through the parent chain.
 */
package com.obtevio.cadrebible;

import de.devmil.common.ui.color.ColourPickerListener;

class ColourPickedListener implements ColourPickerListener {
	ColourPickedListener(ColourPickerRunnable parent_) {
		parent = parent_;
	}
	final ColourPickerRunnable parent;
	@Override
    public void colorChanged(int color) {
    	// This strips an opaque alpha byte: 0xFFFFFF6C becomes 0x00FFFF6C.
    	parent.parent.parent.activity.applyHighlightColour(color - 0xff000000);
    }
}
