package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;

/**
 * Turns a chosen list row into the dialog's colour and tints the button to match.
 */
class ColourChoiceListener implements DialogInterface.OnClickListener {
	final ColourButtonClickListener parent;
	private final ImageButton colourButton;
	
	ColourChoiceListener(ColourButtonClickListener parent, ImageButton colourButton) {
		this.parent = parent;
		this.colourButton = colourButton;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		//Set the colour
		if (which == 0) {
			//Set colour (chooser dialog)
			parent.dialog.handler.post(new ColourPickerRunnable(this, colourButton));
		} else if (which == 1) {
			//No colour
			parent.dialog.colour = Color.TRANSPARENT;
			colourButton.setColorFilter(parent.dialog.colour);
		} else {
			int[] colours = parent.dialog.context.getResources().getIntArray(R.array.accent_colours);
			
			//Setting the alpha to 0 means the colourfilter will be
			//ignored, so must be set to maximum to have any effect
			parent.dialog.colour = colours[which - 2] - 0x1000000;
			colourButton.setColorFilter(parent.dialog.colour);
		}
	}
}
