/*
 * Handles the picker button: it opens the colour choice dialog, then closes any open colour mode.
 */
package com.obtevio.cadrebible;

import android.view.View;

class PickerButtonListener implements View.OnClickListener {
	PickerButtonListener(ColourActionModeCallback parent_) {
		parent = parent_;
	}
	final ColourActionModeCallback parent;
	@Override
	public void onClick(View view) {
		new ColourPickerClick(parent.activity).onClick(view);
		if (parent.activity.colourActionMode != null) {
  			parent.activity.colourActionMode.finish();
  		}
	}
}
