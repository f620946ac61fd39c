/*
 * Flips the panel between grouping by date and grouping by book and sets the button to full or
 * half alpha to match. It then reloads, so a new adapter regroups the history.
 */
package com.obtevio.cadrebible.browser;

import android.view.View;
import android.widget.ImageButton;

class GroupToggleListener implements View.OnClickListener {
	final HistoryPanel owner;

	GroupToggleListener(HistoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.groupByTitle = !owner.groupByTitle;
		if (owner.groupByTitle) {
			((ImageButton) v).setAlpha(255);
		} else {
			((ImageButton) v).setAlpha(127);
		}
		owner.reloadHistory();
	}
}
