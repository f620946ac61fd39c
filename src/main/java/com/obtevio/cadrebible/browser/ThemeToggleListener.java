/*
 * Flips HistoryPanel.viewMode, so any value other than 1 becomes 1 and 1 becomes 2, which switches
 * the stored history key. It then updates the eye icon using the tint brightness captured when the
 * button was made, and reloads.
 */
package com.obtevio.cadrebible.browser;

import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;

class ThemeToggleListener implements View.OnClickListener {
	final HistoryPanel owner;
	private final float[] tintHsv;

	ThemeToggleListener(HistoryPanel owner, float[] hsv) {
		this.owner = owner;
		this.tintHsv = hsv;
	}

	@Override
	public void onClick(View view) {
		if (owner.viewMode == 1) {
			owner.viewMode = 2;
		} else {
			owner.viewMode = 1;
		}
		if (tintHsv[2] < 0.5f) {
			((ImageButton) view).setImageResource(owner.viewMode == 1 ? R.drawable.view_eye_white
					: R.drawable.view_eye_white_dim);
		} else {
			((ImageButton) view).setImageResource(owner.viewMode == 1 ? R.drawable.view_eye_white_blended
					: R.drawable.view_eye_white_blended_dim);
		}
		owner.reloadHistory();
	}
}
