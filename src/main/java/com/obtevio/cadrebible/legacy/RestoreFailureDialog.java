/*
 * Runnable that shows the restore failure title and message with one OK button; any exception
 * thrown while building or showing the dialog is logged rather than passed on.
 */
package com.obtevio.cadrebible.legacy;

import android.app.AlertDialog;
import android.util.Log;

import com.obtevio.cadrebible.R;

class RestoreFailureDialog implements Runnable {
	final LegacyRestoreTask task;
	
	RestoreFailureDialog(LegacyRestoreTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		try {
			AlertDialog.Builder builder4 = new AlertDialog.Builder(task.context);
			builder4.setTitle(R.string.restore_failure_title);
			builder4.setMessage(R.string.restore_failure_message);
			builder4.setPositiveButton(R.string.ok, null);
			builder4.show();
		} catch (Exception e) {
			Log.e("LegacyRestore", "Unable to show legacy restore error fialog", e);
		}
	}
}
