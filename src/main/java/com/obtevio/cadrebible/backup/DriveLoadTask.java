/*
 * Downloads the app's preferences XML and the personal-data database from Google Drive and brings
 * them into local storage. Each Drive file with the preferences title is fetched into its own temp
 * file. The path of the newest copy goes, with the last listed entry, to the agent's
 * mergePreferencesFile. The database copy is written next to the live file as
 * PersonalData.cdb.sync. Depending on agent.mergeOnConnect, it is then either renamed over the
 * live file under the store's lock or imported into the open store. Success either starts a backup
 * or ends the sync, and every failure clears GoogleDriveAgent.initialized and notifies the
 * listener.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.util.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

class DriveLoadTask implements Runnable {

	final GoogleDriveAgent agent;
	
	DriveLoadTask(GoogleDriveAgent agent) {
		this.agent = agent;
	}
	
	@Override
	public void run() {
		FileOutputStream fos;

		try {
			// first the preferences
			Drive.Files.List query = GoogleDriveAgent.driveService.files().list();
			query.setQ("title = '" + agent.packageName + "_preferences.xml'");
			FileList list = query.execute();
			// When Drive returns no match, the preferences step is skipped and local preferences
			// stay as they are.
			if (list != null && list.getItems() != null && list.getItems().size() > 0) {
				long lastModified = 0;
				String fileName = null;
				for (com.google.api.services.drive.model.File prefs:list.getItems()) {
					// Entries without a download link are skipped; if every entry is skipped,
					// fileName is still null when it is passed to the merge.
					if (prefs == null || prefs.getDownloadUrl() == null || prefs.getDownloadUrl().length() == 0)
						continue;
					HttpResponse resp = GoogleDriveAgent.driveService.getRequestFactory()
				        .buildGetRequest(new GenericUrl(prefs.getDownloadUrl()))
				        .execute();
				    InputStream inputStream = resp.getContent();
				    java.io.File temp = java.io.File.createTempFile("cadrebible", "sync");
				    fos = new FileOutputStream(temp);
				    int c;
				    byte[] buf = new byte[4096];
				    while ((c = inputStream.read(buf)) > -1)
				    	fos.write(buf, 0, c);
				    fos.close();
				    // The strict comparison keeps the first of two copies with equal timestamps;
				    // otherwise the copy written last wins, since each temp file is written after
				    // the previous one.
				    if (temp.lastModified() > lastModified) {
				    	lastModified = temp.lastModified();
				    	fileName = temp.getAbsolutePath();
				    }
				}
				// now we'll merge the preference files
				agent.mergePreferencesFile(list.getItems().get(list.getItems().size() - 1), fileName);
			}
			// now the database
			java.io.File personalData = new java.io.File(Utils.getLibraryDirectory() + java.io.File.separator + "PersonalData.cdb");
			query.clear();
			query = GoogleDriveAgent.driveService.files().list();
			query.setQ("title = 'PersonalData.cdb'");
			list = query.execute();
			if (list != null && list.getItems() != null && list.getItems().size() > 0) {
				// When several Drive files share this title, only the first one in the list is
				// downloaded.
				com.google.api.services.drive.model.File file = list.getItems().get(0);
				HttpResponse resp = GoogleDriveAgent.driveService.getRequestFactory()
				        .buildGetRequest(new GenericUrl(file.getDownloadUrl()))
				        .execute();
				    InputStream inputStream = resp.getContent();
				    java.io.File temp = new java.io.File(Utils.getLibraryDirectory() + java.io.File.separator + "PersonalData.cdb.sync");
				    // A .sync file left by an earlier run is removed before the new download is
				    // written.
				    if (temp.exists())
				    	temp.delete();
				    fos = new FileOutputStream(temp);
				    int c;
				    byte[] buf = new byte[4096];
				    while ((c = inputStream.read(buf)) > -1)
				    	fos.write(buf, 0, c);
				    fos.close();
				    if (agent.mergeOnConnect) {
						// The store is closed while its lock is held, so nothing else uses the
						// database file while it is replaced; a failed rename throws and ends in
						// the generic catch below.
						synchronized (PersonalDataStore.getInstance().getLock()) {
						    PersonalDataStore.getInstance().close();			    	
						    if (!temp.renameTo(personalData))
						    	throw new Exception("Unable to rename PersonalData sync file.");
				    	}
				    }
				    else {
				    	// Otherwise the downloaded copy is imported into the open store instead of
				    	// replacing the file.
				    	PersonalDataStore.getInstance().importSyncDatabase(temp.getAbsolutePath());
				    }
			}
			
			// back up right away unless merging on connect
			if (!agent.mergeOnConnect) {
				agent.startBackup();
			}
			else {
				// The flag is cleared on every exit path except startBackup; the save task clears
				// it itself when it ends.
				GoogleDriveAgent.initialized = false;
				if (agent.listener != null)
					agent.listener.onDriveSyncDone();
			}
		}
		catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
			try {
				// Play Services problems go to showDriveError with their status code, and the
				// listener is told only if that call itself throws.
				agent.showDriveError(availabilityException.getConnectionStatusCode(), 8003);
			}
			catch (Exception ex) {
				Log.e("GoogleDriveAgent", "Error while saving file to drive.", ex);
				GoogleDriveAgent.initialized = false;
				if (agent.listener != null)
					agent.listener.onDriveSyncFailed(ex);
			}
		}
		catch (Exception ex) {
			Log.e("GoogleDriveAgent", "Unable to load file from drive", ex);
			GoogleDriveAgent.initialized = false;
			if (agent.listener != null)
				agent.listener.onDriveSyncFailed(ex);
		}
	}
}
