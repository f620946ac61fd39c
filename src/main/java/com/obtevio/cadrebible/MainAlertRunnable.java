/*
 * Shows the parallel_unavailable alert on the activity, with an OK button whose null listener only
 * dismisses it.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class MainAlertRunnable implements Runnable {
	final MainActivity activity;
	
	MainAlertRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.parallel_unavailable_title);
		alert.setMessage(R.string.parallel_unavailable);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}
}
