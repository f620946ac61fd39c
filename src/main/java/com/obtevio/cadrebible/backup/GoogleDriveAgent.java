/*
 * Backs up, restores and syncs the default preferences file and the PersonalData.cdb database with
 * Google Drive from a fragment. The three public entry points store the listener. If the fragment
 * is not attached, they set a pending flag that onAttach replays. Otherwise they call
 * connectDrive, which builds the credential and the Drive client and starts a worker thread only
 * when a saved account exists. The static initialized flag makes each entry point return at once
 * after the first connection attempt. Sync is a restore with mergeOnConnect set, and
 * mergePreferencesFile copies downloaded preferences into the local ones.
 */
package com.obtevio.cadrebible.backup;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GoogleDriveAgent extends Fragment {

	private GoogleAccountCredential credential;
	
	String packageName;
	/**
	 * Set by connectDrive and null when the package lookup fails; static, so shared with the
	 * worker tasks.
	 */
	static Uri personalDataUri, prefsFileUri;

	private boolean restorePending = false;
	private boolean backupPending = false;
	private boolean syncPending = false;

	DriveSyncListener listener = null;
	
	/**
	 * Static, so it covers every instance; set on the first connect and not cleared anywhere in
	 * this class.
	 */
	static boolean initialized = false;
	boolean mergeOnConnect;
	
	static Drive driveService;
	
	/**
	 * Returns true only when a saved account name exists. Otherwise it opens the account chooser
	 * with request code 8000 and returns false, so no task starts.
	 */
	private boolean connectDrive() {
		if (!initialized) {
			initialized = true;
			mergeOnConnect = false;
			
			this.packageName = getActivity().getPackageName();

			try {
				ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo(this.packageName, PackageManager.GET_META_DATA);
				File dataDir = new File(info.dataDir);
				File prefs = new File(dataDir, "shared_prefs");
				// <dataDir>/shared_prefs/<package>_preferences.xml is where the default
				// SharedPreferences are stored.
				File prefsFile = new File(prefs, this.packageName + "_preferences.xml");
				prefsFileUri = Uri.fromFile(prefsFile);

				File userKnowledge = new File(Utils.getLibraryDirectory());
				File dbFile = new File (userKnowledge, "PersonalData.cdb");
				
				personalDataUri = Uri.fromFile(dbFile);
			} catch (Exception e) {
				prefsFileUri = null;
				personalDataUri = null;
			}
			
			ArrayList<String> scopes = new ArrayList<String>();
			scopes.add("https://www.googleapis.com/auth/drive");
			
			credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);

			String accountName = Utils.getPreferences().getString("GoogleDriveAccountName", Utils.getStringSetting("GoogleDriveAccountName"));
			if (accountName != null && !"".equals(accountName)) {
				credential.setSelectedAccountName(accountName);

				driveService = buildDriveService(credential);

				return true;
			} else {
				try {
					this.startActivityForResult(credential.newChooseAccountIntent(), 8000);
				} catch (Exception e) {
					if (listener != null) listener.onDriveSyncFailed(e);
				}
			}
		} else {
			if (listener != null) listener.onDriveSyncCancelled();
		}

		return false;
	}
	
	/**
	 * The root URL comes from the ServerUrl preference rather than the library default.
	 */
	private Drive buildDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(
				AndroidHttp.newCompatibleTransport(), 
				new JacksonFactory(), 
				credential)
		.setApplicationName(getString(R.string.app_name))
		.setRootUrl(Utils.getPreferences().getString("ServerUrl", Utils.getStringSetting("ServerUrl")))
		.build();
	}

	/**
	 * Expects a SharedPreferences XML file whose root is map. Each child with a name attribute is
	 * written into local prefs by element type, and other types are ignored. Any bad number throws
	 * before commit, so then nothing is saved.
	 */
	void mergePreferencesFile(com.google.api.services.drive.model.File toMerge, String fileName) {
		try  {
			String appChanges = Utils.getPreferences().getString(
					"ChangedSinceSync", "");

			File xml = new File(fileName);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document prefsDocument = dBuilder.parse(xml);

			Node rootNode = prefsDocument.getChildNodes().item(0);
			if (rootNode == null || !"map".equals(rootNode.getNodeName())) {
				Log.w("GoogleDriveAgent", "Unable to merge changes. Prefs file is not in the expected format.");
				
				return;
			}
			
			NodeList prefNodes = rootNode.getChildNodes();
			SharedPreferences.Editor prefsEdit = Utils.getPreferences().edit();
			
			for (int i = 0; i < prefNodes.getLength(); i++) {
				Node n = prefNodes.item(i);
				if (n == null) continue;
				
				String nodeName = n.getNodeName();
				
				NamedNodeMap attributes = n.getAttributes();
				if (attributes == null) continue;
				
				Node nameNode = attributes.getNamedItem("name");
				Node valueNode = attributes.getNamedItem("value");
			
				if (nameNode == null) continue;
				
				String name = nameNode.getNodeValue();
				// Keys changed locally since the last sync are kept
				if (appChanges.indexOf(name) != -1) continue;
				
				// String entries keep their value as text content; the other types use the value
				// attribute.
				String value = valueNode != null ? valueNode.getNodeValue() : n.getTextContent();
				if (name.startsWith("SQL-") || name.equals("CadreBibleUUID") || name.startsWith("LogsApplied") || (name.endsWith("SelectedTheme")
						) ) continue;
				
				if (nodeName.equals("string")) {
					prefsEdit.putString(name, value.trim());
				} else if (nodeName.equals("int") && value != null) {
					prefsEdit.putInt(name, Integer.parseInt(value));
				} else if (nodeName.equals("long") && value != null) {
					prefsEdit.putLong(name, Long.parseLong(value));
				} else if (nodeName.equals("boolean") && value != null) {
					prefsEdit.putBoolean(name, Boolean.parseBoolean(value));
				}
			}
			
			prefsEdit.commit();
		} catch (Exception e) {
			Log.e("GoogleDriveAgent", "Unable to merge changes", e);
		}
	}
	
	/**
	 * Called from a worker thread when Play services are unavailable; the dialog is shown on the
	 * UI thread.
	 */
	void showDriveError(int statusCode, int requestCode) {
		getActivity().runOnUiThread(new DriveErrorDialog(getActivity(), statusCode, requestCode));
	}
	
	public GoogleAccountCredential getCredential() {
		return credential;
	}
	
	public void startBackup() {
		Thread t = new Thread(new DriveSaveTask(this));
		t.start();
	}
	
	public void startRestore() {
		Thread t = new Thread(new DriveLoadTask(this));
		t.start();		
	}
	
	/**
	 * Only one pending request is replayed, with restore first, then backup, then sync.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        if (restorePending) {
        	restorePending = false;
        	restoreFromDrive(listener);
        } else if (backupPending) {
        	backupPending = false;
        	backupToDrive(listener);
        } else if (syncPending) {
        	syncPending = false;
        	syncWithDrive(listener);
        }
    }
    
	public void restoreFromDrive(DriveSyncListener listener) {
		if (initialized) return;
		
		this.listener = listener;
		
		if (!isAdded()) {
			restorePending = true;
		} else {
			if (connectDrive())
				startRestore();
		}
	}
	
	public void backupToDrive(DriveSyncListener listener) {
		if (initialized) return;
		
		this.listener = listener;
		
		if (!isAdded()) {
			backupPending = true;
		} else {
			if (connectDrive())
				startBackup();
		}
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
	}
	
	public void syncWithDrive(DriveSyncListener listener) {
		if (initialized) return;
		
		this.listener = listener;

		if (!isAdded()) {
			syncPending = true;
		} else {
			// The flag is set before the load task starts so that the task can see it.
			if (connectDrive()) {
				mergeOnConnect = true;
				startRestore();
			}
		}
	}
}
