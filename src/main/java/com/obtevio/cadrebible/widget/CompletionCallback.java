/*
 * Single-method callback with no arguments and no result; callers decide when onComplete is
 * invoked.
 */
package com.obtevio.cadrebible.widget;

public interface CompletionCallback {
	void onComplete();
}
