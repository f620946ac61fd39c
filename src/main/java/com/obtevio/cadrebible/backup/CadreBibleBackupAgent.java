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

        SharedPreferencesBackupHelper settings = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper("prefs", settings);

        // FileBackupHelper resolves names against the app's files directory, and the library lies
        // outside it, so the path climbs from there to the root ("../" a level) and down again.
        String fileName = getFilesDir().getAbsolutePath().replaceAll("/[^/]+", "../") + Utils.getLibraryDirectory() + File.separator + "PersonalData.cdb";
        FileBackupHelper dbs = new FileBackupHelper(this, fileName);
        addHelper("personaldata", dbs);
	}

}
