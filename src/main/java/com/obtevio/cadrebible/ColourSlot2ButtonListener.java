/*
 * Handles the third slot button: it applies slot 2 through ColourSlot2Click, then closes any open
 * colour mode.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ColourSlot2ButtonListener implements View.OnClickListener {
	ColourSlot2ButtonListener(ColourActionModeCallback parent_) {
		parent = parent_;
	}
	final ColourActionModeCallback parent;
	@Override
	public void onClick(View view) {
		new ColourSlot2Click(parent.activity).onClick(view);
		if (parent.activity.colourActionMode != null) {
  			parent.activity.colourActionMode.finish();
  		}
	}
}
