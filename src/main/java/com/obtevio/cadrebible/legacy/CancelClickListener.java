/*
 * Handler for the No button of the restore prompt; it only reports completion to the listener, if
 * one was given, and starts nothing.
 */
package com.obtevio.cadrebible.legacy;

import android.content.DialogInterface;

import com.obtevio.cadrebible.util.RequestCallback;

class CancelClickListener implements DialogInterface.OnClickListener {
	final RestoreConfirmDialog dialog;
	private final RequestCallback listener;
	
	CancelClickListener(RestoreConfirmDialog dialog, RequestCallback listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener != null)
			listener.onComplete();
	}
}
