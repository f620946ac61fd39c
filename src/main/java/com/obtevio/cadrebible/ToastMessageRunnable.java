/*
 * Shows the tts_start_error message as a long toast on the activity each time it runs.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class ToastMessageRunnable implements Runnable {
	final MainActivity activity;
	
	ToastMessageRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Toast.makeText(activity, R.string.tts_start_error, Toast.LENGTH_LONG).show();
	}
}
