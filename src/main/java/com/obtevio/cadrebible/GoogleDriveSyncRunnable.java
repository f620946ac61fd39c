/*
 * Sets up Google Drive backup at most once per activity. The first run creates a GoogleDriveAgent,
 * stores it on the activity, adds it as a fragment tagged "GoogleDrive" and calls backupToDrive;
 * later runs only show a dialog.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.app.FragmentTransaction;

import com.obtevio.cadrebible.backup.GoogleDriveAgent;

class GoogleDriveSyncRunnable implements Runnable {
	GoogleDriveSyncRunnable(DriveSyncContext host_) {
		host = host_;
	}
	final DriveSyncContext host;
	@Override
	public void run() {
		// A non-null agent on the activity marks that setup has already happened.
		if (host.activity.googleDriveAgent == null) {
  			host.activity.googleDriveAgent = new GoogleDriveAgent();
  			host.activity.prepareGoogleDrive();
  			FragmentTransaction ft = host.activity.getFragmentManager().beginTransaction();
  			ft.add(host.activity.googleDriveAgent, "GoogleDrive");
  			// commit() schedules the add rather than running it at once, so backupToDrive is
  			// called before the transaction executes.
  			ft.commit();
  			host.activity.googleDriveAgent.backupToDrive(host.activity);
		} else {
  			AlertDialog.Builder builder = new AlertDialog.Builder(host.activity);
  			builder.setTitle(R.string.backup_googledrive_title);
  			builder.setMessage(R.string.backup_googledrive_already_setup);
  			builder.setPositiveButton(R.string.yes, null);
  			builder.show();
		}
	}
}
