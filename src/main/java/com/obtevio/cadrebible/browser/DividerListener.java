/*
 * Callback for divider drags along X or Y, each with the original position, and for taps.
 */
package com.obtevio.cadrebible.browser;

public interface DividerListener {
	abstract void onDividerMoveX(final float left, final int original);

	abstract void onDividerMoveY(final float top, final int original);

	abstract void onDividerClick();

}
