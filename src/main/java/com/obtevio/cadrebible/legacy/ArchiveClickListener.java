/*
 * Handler for the archive button of the restore prompt. It tells the listener the prompt is
 * finished, renames the backup file chosen by BackupManager.getBackupFile to the same path with
 * "_archive" appended, and shows a dialog reporting success, or failure if an exception is thrown.
 */
package com.obtevio.cadrebible.legacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.RequestCallback;

import java.io.File;

class ArchiveClickListener implements DialogInterface.OnClickListener {
	final RestoreConfirmDialog dialog;
	private final RequestCallback listener;
	private final Context context;
	
	ArchiveClickListener(RestoreConfirmDialog dialog2, RequestCallback listener, Context context) {
		this.dialog = dialog2;
		this.listener = listener;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface d2, int id2) {
		if (listener != null)
			listener.onComplete();
		
		// getBackupFile returns backup_auto when it exists and backup otherwise, so each click
		// archives only one of the two.
		File oldBackupFile = BackupManager.getBackupFile();
		File newBackupFile = new File(oldBackupFile.getAbsolutePath() + "_archive");
		
		try {
			oldBackupFile.renameTo(newBackupFile);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
			builder2.setTitle(R.string.archived);
			builder2.setMessage(R.string.backup_archived);
			builder2.setPositiveButton(R.string.ok, null);
			builder2.show();
		} catch (Exception e) {
			AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
			builder3.setTitle(R.string.archive_failed);
			builder3.setMessage(R.string.backup_archive_failed);
			builder3.setPositiveButton(R.string.ok, null);
			builder3.show();
		}
	}
}
