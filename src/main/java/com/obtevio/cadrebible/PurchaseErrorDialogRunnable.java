/*
 * Logs a failed Play Store purchase registration with its exception, then shows a verification
 * error alert whose message ends with the order ID from the map.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.util.Log;

import java.util.Map;

class PurchaseErrorDialogRunnable implements Runnable {
	final PurchaseListener listener;
	private final Exception error;
	private final Map orderData;
	
	PurchaseErrorDialogRunnable(PurchaseListener listener, Exception error, Map orderData) {
		this.listener = listener;
		this.error = error;
		this.orderData = orderData;
	}
	
	@Override
	public void run() {
		Log.e("MainActivity", "Unable to register Play Store purchase", error);
		AlertDialog.Builder alert = new AlertDialog.Builder(listener.activity);
		String message = listener.activity.getString(R.string.play_verification_error_detail);
		// The value comes from the map's OrderId key; String concatenation turns a null value into
		// the text null.
		message = message + "\n\nOrder ID: " + orderData.get("OrderId");
		alert.setTitle(R.string.play_verification_error);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}
}
