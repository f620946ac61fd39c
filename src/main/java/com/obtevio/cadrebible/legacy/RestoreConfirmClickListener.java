/*
 * Handler for the Yes button of the restore prompt. It does not start the restore itself but posts
 * a RestoreWarningDialog on the handler, so the user must confirm a second time; the context,
 * listener and handler are passed on to that step.
 */
package com.obtevio.cadrebible.legacy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.obtevio.cadrebible.util.RequestCallback;

class RestoreConfirmClickListener implements DialogInterface.OnClickListener {
	final RestoreConfirmDialog dialog;
    private final Handler handler;
	private final Context context;
	private final RequestCallback listener;
	
	RestoreConfirmClickListener(RestoreConfirmDialog restoreConfirmDialog, Handler handler, Context context, RequestCallback listener) {
		this.dialog = restoreConfirmDialog;
        this.handler = handler;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id2) {
		handler.post(new RestoreWarningDialog(this, context, listener, handler));
	}
}
