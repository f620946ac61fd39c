/*
 * Receives the picker's colour, stores it with full alpha in the edit dialog and tints the colour
 * button to match.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.ImageButton;

import de.devmil.common.ui.color.ColourPickerListener;

class ColourChangedListener implements ColourPickerListener {
	final ColourPickerRunnable parent;
	private final ImageButton colourButton;
	
	ColourChangedListener(ColourPickerRunnable parent, ImageButton colourButton) {
		this.parent = parent;
		this.colourButton = colourButton;
	}
	
	@Override
	public void colorChanged(int color) {
		//Set the chosen colour
		this.parent.parent.parent.dialog.colour = 0xff000000 + color;
		colourButton.setColorFilter(this.parent.parent.parent.dialog.colour);
	}
}
