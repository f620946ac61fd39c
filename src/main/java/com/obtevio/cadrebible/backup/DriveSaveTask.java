/*
 * Uploads the local preferences file and the personal-data database to Google Drive, replacing any
 * copies already there. For each file it lists Drive files by title, deletes every match, then
 * inserts the local file as a new Drive file named after it. ChangedSinceSync is emptied before
 * any upload. GoogleDriveLastSync is stamped with the current time only after both inserts
 * succeed, and the listener then gets onDriveSyncDone. Failures clear GoogleDriveAgent.initialized
 * and are reported through onDriveSyncFailed.
 */
package com.obtevio.cadrebible.backup;

import android.content.SharedPreferences;
import android.util.Log;

import com.obtevio.cadrebible.util.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;

class DriveSaveTask implements Runnable {

	final GoogleDriveAgent agent;
	
	DriveSaveTask(GoogleDriveAgent agent) {
		this.agent = agent;
	}
	
	@Override
	public void run() {
		try {
			SharedPreferences.Editor editor = Utils.getPreferences().edit();
			// Committed before any Drive call, so a failure later in this method leaves the flag
			// empty.
			editor.putString("ChangedSinceSync", "");
			editor.commit();
			// replace the preferences file on Drive
			Drive.Files.List query = GoogleDriveAgent.driveService.files().list();
			query.setQ("title = '" + agent.packageName + "_preferences.xml'");
			FileList list = query.execute();
			if (list != null && list.getItems() != null && list.getItems().size() > 0) {
				// Every match is deleted, so duplicate copies on Drive are removed as well.
				for (com.google.api.services.drive.model.File prefs:list.getItems())
					GoogleDriveAgent.driveService.files().delete(prefs.getId()).execute();
			}
			// The upload reads its path from prefsFileUri; the Drive title comes from that file's
			// name, not from the query string above.
			java.io.File prefsLocal = new File(GoogleDriveAgent.prefsFileUri.getPath());
			FileContent mediaContent = new FileContent("text/xml", prefsLocal);
			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			body.setTitle(prefsLocal.getName());
			body.setMimeType("text/xml");
		
           	GoogleDriveAgent.driveService.files().insert(body, mediaContent).execute();
		
		
			// save the local database now
			query = GoogleDriveAgent.driveService.files().list();
			query.setQ("title = 'PersonalData.cdb'");
			list = query.execute();
			if (list != null && list.getItems() != null && list.getItems().size() > 0) {
				for (com.google.api.services.drive.model.File prefs:list.getItems())
					GoogleDriveAgent.driveService.files().delete(prefs.getId()).execute();
			}
			// The same variables are reused for the database upload, which is sent as
			// application/x-sqlite.
			prefsLocal = new File(GoogleDriveAgent.personalDataUri.getPath());
			mediaContent = new FileContent("application/x-sqlite", prefsLocal);
			body = new com.google.api.services.drive.model.File();
			body.setTitle(prefsLocal.getName());
			body.setMimeType("application/x-sqlite");
			GoogleDriveAgent.driveService.files().insert(body, mediaContent).execute();
			
			GoogleDriveAgent.initialized = false;
			// The editor can be used again after commit; this timestamp is written only once both
			// uploads have succeeded.
			editor.putLong("GoogleDriveLastSync", System.currentTimeMillis());
			editor.commit();
			if (agent.listener != null)
				agent.listener.onDriveSyncDone();
		}
		catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
			try {
				// As in the load task, only a failure inside showDriveError itself reaches the
				// listener.
				agent.showDriveError(availabilityException.getConnectionStatusCode(), 8002);
			}
			catch (Exception ex) {
				Log.e("GoogleDriveAgent", "Error while saving file to drive.", ex);
				GoogleDriveAgent.initialized = false;
				if (agent.listener != null)
					agent.listener.onDriveSyncFailed(ex);
			}
		}
		catch (Exception ex) {
			Log.e("GoogleDriveAgent", "Error while saving file to drive.", ex);
			GoogleDriveAgent.initialized = false;
			if (agent.listener != null)
				agent.listener.onDriveSyncFailed(ex);
		}
	}
}
