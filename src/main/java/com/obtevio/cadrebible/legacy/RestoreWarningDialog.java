/*
 * Runnable that shows the second, final restore prompt, reached from the Yes button of the first
 * one. It is not cancelable and has only a proceed button, so once shown, the only way to close it
 * starts the restore through RestoreWarningClickListener.
 */
package com.obtevio.cadrebible.legacy;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.RequestCallback;

class RestoreWarningDialog implements Runnable {
	final RestoreConfirmClickListener clickListener;
	private final Context context;
	private final Handler handler;
	private final RequestCallback listener;
	
	RestoreWarningDialog(RestoreConfirmClickListener clickListener, Context context, RequestCallback listener, Handler handler) {
        this.clickListener = clickListener;
		this.context = context;
		this.listener = listener;
        this.handler = handler;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.restore);
		builder.setMessage(R.string.import_vulnerable);
		builder.setPositiveButton(R.string.proceed, new RestoreWarningClickListener(this, listener, context, handler));
		builder.show();
	}
}
