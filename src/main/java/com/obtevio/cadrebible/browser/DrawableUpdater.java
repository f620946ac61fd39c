/*
 * Sets the prepared state-list background and image drawable on the divider held by the given
 * DividerThemeThread. As a Runnable it can be handed to a Handler, so the view is changed on the
 * thread that owns it.
 */
package com.obtevio.cadrebible.browser;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

class DrawableUpdater implements Runnable {
	final private StateListDrawable backgroundDrawable;
	final private Drawable imageDrawable;
	final DividerThemeThread thread;

	DrawableUpdater(DividerThemeThread thread, StateListDrawable backgroundDrawable, Drawable imageDrawable) {
		this.thread = thread;
		this.backgroundDrawable = backgroundDrawable;
		this.imageDrawable = imageDrawable;
	}

	@Override
	public void run() {
		this.thread.divider.setBackgroundDrawable(this.backgroundDrawable);
		this.thread.divider.setImageDrawable(this.imageDrawable);
	}
}
