/*
 * Runnable that shows the restore_nofile title and message with a single OK button;
 * BackupManager.startRestore posts it when a restore without confirmation finds no backup file.
 */
package com.obtevio.cadrebible.legacy;

import android.app.AlertDialog;
import android.content.Context;

import com.obtevio.cadrebible.R;

class NoBackupDialog implements Runnable {
	private final Context context;

	NoBackupDialog(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.restore_nofile_title);
		builder.setMessage(R.string.restore_nofile_message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
