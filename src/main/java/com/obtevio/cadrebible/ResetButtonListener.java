/*
 * Handles the reset button: it opens the delete confirmation, then closes any open colour mode.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ResetButtonListener implements View.OnClickListener {
	ResetButtonListener(ColourActionModeCallback parent_) {
		parent = parent_;
	}
	final ColourActionModeCallback parent;
	@Override
	public void onClick(View view) {
		new ResetHighlightsClick(parent.activity).onClick(view);
		if (parent.activity.colourActionMode != null) {
  			parent.activity.colourActionMode.finish();
  		}
	}
}
