/*
 * Defers the flag toggle by posting an IconToggleRunnable on NoteEditor's shared handler. It
 * passes on the toolbar tint's HSV values and the button whose icon the runnable swaps.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;
import android.widget.ImageButton;

final class IconToggleListener implements View.OnClickListener {

	final NoteEditor owner;
	private final float[] hsv;
	private final ImageButton button;

	IconToggleListener(final NoteEditor owner, final float[] hsv, final ImageButton button) {
		this.owner = owner;
		this.hsv = hsv;
		this.button = button;
	}

	@Override
	public void onClick(final View view) {
		NoteEditor.handler.post(new IconToggleRunnable(this, hsv, button));
	}
}
