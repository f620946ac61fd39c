/*
 * A Runnable that shows a one-button alert with a title chosen from the request code and the Play
 * services status code in its message.
 */
package com.obtevio.cadrebible.backup;

import android.app.Activity;
import android.app.AlertDialog;

import com.obtevio.cadrebible.R;

/**
 * Tells the user that Google Play services could not sign in to Drive; run on the UI thread. The
 * request code names the failed job: 8002 a backup, 8003 a restore.
 */
class DriveErrorDialog implements Runnable {
	private final Activity activity;
	private final int statusCode;
	private final int requestCode;

	DriveErrorDialog(Activity activity, int statusCode, int requestCode) {
		this.activity = activity;
		this.statusCode = statusCode;
		this.requestCode = requestCode;
	}

	@Override
	public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		// Any request code other than 8002 gets the restore title, not only 8003.
		alert.setTitle(requestCode == 8002 ? R.string.google_drive_backup_title : R.string.google_drive_restore_title);
		alert.setMessage("Google Play services are not available (" + statusCode + ").");
		// The null listener means OK only closes the dialog.
		alert.setPositiveButton(android.R.string.ok, null);
		alert.show();
	}
}
