/*
 * Handles a row choice in the colour list dialog: row 0 posts the full picker and row 1 applies
 * colour 0.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;

class ColourChoiceListener implements DialogInterface.OnClickListener {
	ColourChoiceListener(ColourPickerClick parent_) {
		parent = parent_;
	}
	final ColourPickerClick parent;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
        if (which == 0) {
            //Picker
        	parent.activity.handler.post(new ColourPickerRunnable(this));
        } else if (which == 1) {
            //No colour
        	parent.activity.applyHighlightColour(0x0);
        } else {
            //One of the colours
        	int[] colours = parent.activity.getResources().getIntArray(R.array.defaultcolours);
        	// Rows from 2 up index defaultcolours from zero, so row 2 applies colours[0] and row 5
        	// applies colours[3].
        	parent.activity.applyHighlightColour(colours[which - 2]);
        }
	}
}
