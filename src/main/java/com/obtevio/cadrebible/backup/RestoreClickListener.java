/*
 * Dialog item listener that restores the backup at the tapped position, using the item index
 * directly into the File array the list was built from. Any exception from restoreFromPath is
 * reported with a toast rather than thrown out of the dialog callback.
 */
package com.obtevio.cadrebible.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.obtevio.cadrebible.R;

import java.io.File;

class RestoreClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String libraryDir;
	private final File[] backupFiles;

	RestoreClickListener(Context context, String libraryDir, File[] backupFiles) {
		this.context = context;
		this.libraryDir = libraryDir;
		this.backupFiles = backupFiles;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			LocalBackupHelper.restoreFromPath(context, this.libraryDir, this.backupFiles[which].getAbsolutePath());
		} catch (Exception e) {
			Toast.makeText(context, R.string.could_not_restore_from_backup, Toast.LENGTH_LONG).show();
		}
	}
}
