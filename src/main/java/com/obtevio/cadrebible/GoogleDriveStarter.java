/*
 * Starts Drive sync only when MainActivity holds no agent yet: it creates one, attaches it as a
 * fragment and syncs; otherwise it shows an already-running alert.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.app.FragmentTransaction;

import com.obtevio.cadrebible.backup.GoogleDriveAgent;

class GoogleDriveStarter implements Runnable {
	final DriveRestoreThread owner;
	
	GoogleDriveStarter(DriveRestoreThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if (MainActivity.driveAgent == null) {
			// Set before refreshView, so the refresh already sees the agent, and later runs take
			// the alert branch while the field stays non-null.
			MainActivity.driveAgent = new GoogleDriveAgent();
			owner.activity.refreshView();
			FragmentTransaction transaction = owner.activity.getFragmentManager().beginTransaction();
			transaction.add(MainActivity.driveAgent, "GoogleDrive");
			transaction.commit();
			MainActivity.driveAgent.syncWithDrive(owner.activity);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(owner.activity);
			alert.setTitle(R.string.drive_already_running_title);
			alert.setMessage(R.string.drive_already_running);
			alert.setPositiveButton(R.string.ok, null);
			alert.show();
		}
	}
}
