/*
 * Logs a warning that billing returned no data or an error code, then shows a billing error alert
 * built on the activity.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.util.Log;

class BillingEmptyDialogRunnable implements Runnable {
	final MainActivity activity;
	
	BillingEmptyDialogRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Log.w("MainActivity", "Billing has returned but without data or with an error code");
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.billing_error_title);
		alert.setMessage(R.string.billing_error);
		// A null listener means OK only dismisses the dialog.
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}
}
