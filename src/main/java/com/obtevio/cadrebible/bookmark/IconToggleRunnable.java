/*
 * Tells each of the editor's browsers that notes were saved, flips the editor's flagged state,
 * then picks the button icon. The icon depends on the new state and the brightness of the tint.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.ImageButton;

import com.obtevio.cadrebible.browser.ItemActionListener;

final class IconToggleRunnable implements Runnable {

	private final float[] hsv;
	private final ImageButton button;
	private final IconToggleListener outer;

	IconToggleRunnable(final IconToggleListener outer, final float[] hsv, final ImageButton button) {
		this.outer = outer;
		this.hsv = hsv;
		this.button = button;
	}

	@Override
	public void run() {
		if (this.outer.owner.browsers != null) {
			final ItemActionListener[] array;
			final int length = (array = this.outer.owner.browsers).length;
			int i = 0;
			while (i < length) {
				array[i].onNotesSaved();
				++i;
			}
		}
		// Browsers are notified before the flip, so they see the old flagged value.
		this.outer.owner.flagged = !this.outer.owner.flagged;
		if (this.outer.owner.flagged) {
			// hsv[2] is the tint's HSV value; below 0.5 counts as dark. Example: flagged with
			// value 0.3 takes the first branch.
			if (this.hsv[2] < 0.5f) {
				this.button.setImageResource(2130837538);
			} else {
				this.button.setImageResource(2130837537);
			}
		} else if (this.hsv[2] < 0.5f) {
			this.button.setImageResource(2130837619);
		} else {
			this.button.setImageResource(2130837618);
		}
	}
}
