/*
 * Runnable that asks whether to restore the backup and offers three buttons: Yes leads to a second
 * warning dialog, No only reports completion, and the neutral button archives the backup file.
 */
package com.obtevio.cadrebible.legacy;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.RequestCallback;

class RestoreConfirmDialog implements Runnable {
	private final Context context;
	private final Handler handler;
	private final RequestCallback listener;
	
	RestoreConfirmDialog(Context context, Handler handler, RequestCallback listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
		// Not cancelable, so the dialog closes only through one of the three buttons, and on the
		// No and archive paths the listener always hears back.
		builder2.setCancelable(false);
		builder2.setTitle(R.string.restore);
		builder2.setMessage(R.string.import_library);
		builder2.setPositiveButton(R.string.yes, new RestoreConfirmClickListener(this, handler, context, listener));
		builder2.setNegativeButton(R.string.no, new CancelClickListener(this, listener));
		builder2.setNeutralButton(R.string.archive_backup, new ArchiveClickListener(this, listener, context));
		builder2.show();
	}
}
