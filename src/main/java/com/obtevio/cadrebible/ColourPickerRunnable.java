/*
 * Opens the full colour picker dialog, which ColourChoiceListener posts through the activity
 * handler.
 */
package com.obtevio.cadrebible;

class ColourPickerRunnable implements Runnable {
	ColourPickerRunnable(ColourChoiceListener parent_) {
		parent = parent_;
    }
	final ColourChoiceListener parent;
	@Override
	public void run() {
		// The picked colour goes to ColourPickedListener, which removes the alpha byte before
		// applying it.
		de.devmil.common.ui.color.ColourPickerDialog cd2 = new de.devmil.common.ui.color.ColourPickerDialog(parent.parent.activity, new ColourPickedListener(this), 0xFFFFFF6C);
            	cd2.setTitle(R.string.strongs_title_colour);
            	cd2.show();
	}
}
