package com.obtevio.cadrebible.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.obtevio.cadrebible.util.Utils;

import java.io.File;

/**
 * Registers the app's preferences and the personal data file with Android Backup, each under its
 * own helper key.
 */
public class CadreBibleBackupAgent extends BackupAgentHelper {

    public CadreBibleBackupAgent() {
        super();
    }

	@Override
	public void onCreate() {
		super.onCreate();

        SharedPreferencesBackupHelper settings = new SharedPreferencesBackupHelper(this, "user_preferences");
        addHelper("prefs", settings);

        // FileBackupHelper resolves names against the app's files directory, so this path must lie
        // under it to be backed up.
        String fileName = Utils.getLibraryDirectory() + File.separator + "PersonalData.cdb";
        FileBackupHelper dbs = new FileBackupHelper(this, fileName);
        addHelper("personaldata", dbs);
	}

}
