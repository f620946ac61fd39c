/*
 * Shows the colour picker after the colour list closes: ColourChoiceListener dismisses that list,
 * then posts this to the edit dialog's handler, and the picker's result goes to
 * ColourChangedListener.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.ImageButton;

import com.obtevio.cadrebible.R;

import de.devmil.common.ui.color.ColourPickerDialog;

class ColourPickerRunnable implements Runnable {
	final ColourChoiceListener parent;
	private final ImageButton colourButton;
	
	ColourPickerRunnable(ColourChoiceListener parent, ImageButton colourButton) {
		this.parent = parent;
		this.colourButton = colourButton;
	}
	
	@Override
	public void run() {
		ColourPickerDialog picker = new ColourPickerDialog(parent.parent.dialog.context, 
							 new ColourChangedListener(this, colourButton), 
							 0xffffff6c);
		picker.setTitle(R.string.category_setcolour);
		picker.show();	
	}
}
