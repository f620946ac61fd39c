/*
 * Posts the text confirmed in the dialog through MainActivity, as a single or long status
 * depending on its length.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.util.InputDialogCallback;

class ConfirmCallback implements InputDialogCallback {
	final ConfirmDialogRunnable runnable;
	
	ConfirmCallback(ConfirmDialogRunnable runnable) {
		this.runnable = runnable;
	}
	
	@Override
	public void onConfirm(String result) {
		// Texts up to 140 characters are posted as a single status
		if (result.length() <= 140) {
			MainActivity.postStatus(this.runnable.activity, result);
		} else {
			MainActivity.postLongStatus(runnable.activity, result);
		}
	}

	/**
	 * Cancel and neutral post nothing.
	 */
	@Override
	public void onCancel() { }

	@Override
	public void onNeutral(String result) { }
}
