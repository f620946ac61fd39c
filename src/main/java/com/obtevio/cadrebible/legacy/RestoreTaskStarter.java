/*
 * Runnable posted by BackupManager.startRestore to run a LegacyRestoreTask at once, without any
 * dialog; unlike the warning dialog's proceed path, it does not call the listener's onStart first.
 */
package com.obtevio.cadrebible.legacy;

import android.content.Context;
import android.os.Handler;

import com.obtevio.cadrebible.util.RequestCallback;

class RestoreTaskStarter implements Runnable {
	private final Context context;
	private final Handler handler;
	private final RequestCallback listener;
	
	RestoreTaskStarter(Context context, Handler handler, RequestCallback listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void run() {
		new LegacyRestoreTask(context, handler, listener).execute();
	}
}
