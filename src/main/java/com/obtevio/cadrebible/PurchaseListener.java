/*
 * Purchase callback that acts only on errors; progress and responses are ignored.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.util.ResponseCallback;

import java.util.Map;

class PurchaseListener implements ResponseCallback {
	final MainActivity activity;
	private final Map productData;
	
	PurchaseListener(MainActivity activity, Map productData) {
		this.activity = activity;
		this.productData = productData;
	}
	
	@Override
	public void onProgress(float progress) { }

	@Override
	public void onResponseReceived(String[] responseLines) { }

	@Override
	public void onError(Exception error) {
		// Posting to the activity's handler runs the dialog on that handler's thread; the product
		// map becomes the dialog's order data.
		activity.handler.post(new PurchaseErrorDialogRunnable(this, error, productData));
	}
}
