/*
 * Shows a long toast with the tts_start_error text on the given activity when run.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	final MainActivity activity;
	
	ToastRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Toast.makeText(activity, R.string.tts_start_error, Toast.LENGTH_LONG).show();
	}
}
