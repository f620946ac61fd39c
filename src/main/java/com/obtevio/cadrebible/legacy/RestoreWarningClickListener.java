/*
 * Handler for the proceed button of the second restore warning. It reports the start to the
 * listener, if one was given, and then runs a new LegacyRestoreTask with the same context, handler
 * and listener.
 */
package com.obtevio.cadrebible.legacy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.obtevio.cadrebible.util.RequestCallback;

class RestoreWarningClickListener implements DialogInterface.OnClickListener {
	final RestoreWarningDialog dialog;
	private final RequestCallback listener;
	private final Context context;
    private final Handler handler;
	
	RestoreWarningClickListener(RestoreWarningDialog restoreWarningDialog, RequestCallback listener, Context context, Handler handler) {
		this.dialog = restoreWarningDialog;
		this.listener = listener;
		this.context = context;
        this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface d, int id3) {
		if (listener != null)
			listener.onStart();
		
		new LegacyRestoreTask(context, handler, listener).execute();
	}
}
