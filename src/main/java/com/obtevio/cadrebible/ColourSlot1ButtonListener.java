/*
 * Handles the second slot button: it applies slot 1 through ColourSlot1Click, then closes any open
 * colour mode.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ColourSlot1ButtonListener implements View.OnClickListener {
	ColourSlot1ButtonListener(ColourActionModeCallback parent_) {
		parent = parent_;
	}
	final ColourActionModeCallback parent;
	@Override
	public void onClick(View view) {
		new ColourSlot1Click(parent.activity).onClick(view);
		if (parent.activity.colourActionMode != null) {
  			parent.activity.colourActionMode.finish();
  		}
	}
}
