/*
 * Stand-in for the de.devmil colour picker's listener, written for this
 * project (the picker is not served). Only the member the project calls is here.
 */
package de.devmil.common.ui.color;

/**
 * Told the colour chosen in a colour dialog, as ARGB with the alpha byte set (0xFFRRGGBB).
 */
public interface ColourPickerListener {

	void colorChanged(int color);
}
