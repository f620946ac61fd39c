/*
 * Shows an input dialog titled with the twitter_confirm string and prefilled with the text, with a
 * ConfirmCallback that posts whatever the user confirms.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.util.InputDialogs;

class ConfirmDialogRunnable implements Runnable {
	final MainActivity activity;
	private final String text;
	
	ConfirmDialogRunnable(MainActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public void run() {
		InputDialogs.showInputDialog(
			this.activity, 
			this.activity.getString(R.string.twitter_confirm), 
			this.text, new ConfirmCallback(this));
	}
}
