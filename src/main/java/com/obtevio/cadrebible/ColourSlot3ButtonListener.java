/*
 * Handles the fourth slot button: it applies slot 3 through ColourSlot3Click, then closes any open
 * colour mode.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ColourSlot3ButtonListener implements View.OnClickListener {
	ColourSlot3ButtonListener(ColourActionModeCallback parent_) {
		parent = parent_;
	}
	final ColourActionModeCallback parent;
	@Override
	public void onClick(View view) {
		new ColourSlot3Click(parent.activity).onClick(view);
		if (parent.activity.colourActionMode != null) {
  			parent.activity.colourActionMode.finish();
  		}
	}
}
