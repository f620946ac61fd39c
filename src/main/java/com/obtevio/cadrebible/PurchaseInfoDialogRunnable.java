/*
 * Shows a purchase information alert with the success text followed by the product ID.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

import java.util.Map;

class PurchaseInfoDialogRunnable implements Runnable {
	final MainActivity activity;
	private final Map productData;
	
	PurchaseInfoDialogRunnable(MainActivity activity, Map productData) {
		this.activity = activity;
		this.productData = productData;
	}
	
	@Override
	public void run() {
		String message = activity.getString(R.string.play_purchase_success);
		// The ID is read from the ProductId key at run time; a null value prints as null.
		message = message + "\n\nProduct ID is " + productData.get("ProductId");
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.purchase_information);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}
}
