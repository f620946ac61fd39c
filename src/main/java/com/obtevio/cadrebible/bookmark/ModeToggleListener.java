/*
 * Flips the note editor between NOTE and SETTINGS on each click and has the editor update its
 * views. It then sets the button icon from the new mode and the tint brightness.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;
import android.widget.ImageButton;

final class ModeToggleListener implements View.OnClickListener {

	private final float[] hsv;
	final NoteEditor owner;
	private final ImageButton button;

	ModeToggleListener(final NoteEditor owner, final float[] hsv, final ImageButton button) {
		this.owner = owner;
		this.hsv = hsv;
		this.button = button;
	}

	@Override
	public void onClick(final View view) {
		if (this.owner.currentMode == PanelMode.NOTE) {
			this.owner.currentMode = PanelMode.SETTINGS;
		} else {
			this.owner.currentMode = PanelMode.NOTE;
		}
		// updateViewMode runs after currentMode is assigned, so it lays out the new mode.
		this.owner.updateViewMode();
		// hsv[2] is the brightness of the toolbar tint; dark tints get the other icon set
		if (this.owner.currentMode == PanelMode.NOTE) {
			if (this.hsv[2] < 0.5f) {
				this.button.setImageResource(2130837621);
			} else {
				this.button.setImageResource(2130837620);
			}
		} else if (this.hsv[2] < 0.5f) {
			this.button.setImageResource(2130837657);
		} else {
			this.button.setImageResource(2130837656);
		}
	}
}
