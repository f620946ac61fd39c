/*
 * Backs up and restores two files: the app's default shared-preferences file and PersonalData.cdb
 * from the library directory. createBackup copies both into a "backup:"-prefixed, timestamped
 * subdirectory of the library directory. restoreBackup looks for backup entries there and acts on
 * the count it finds. With several it offers a chooser that calls restoreFromPath through
 * RestoreClickListener, with exactly one it restores at once, and with none it shows a warning.
 * restoreFromPath writes the preferences first, closes the PersonalDataStore singleton, then
 * overwrites the store file and tells the user to restart.
 */
package com.obtevio.cadrebible.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.Toast;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class LocalBackupHelper {

	/**
	 * Lists the library directory through BackupFileFilter and orders that array in place with
	 * BackupFileComparator.
	 */
	private static void sortBackupFiles() {
		String path = Utils.getLibraryDirectory();
		File fullBookDir = new File(path);
		File[] backupFiles = fullBookDir.listFiles(new BackupFileFilter());
		Comparator<File> comparator = new BackupFileComparator();
		Arrays.sort(backupFiles, comparator);
	}

	public static void createBackup(Context context) throws NameNotFoundException, IOException {
		// Names are precise to the minute, using the 12-hour hh field with no AM/PM marker.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.ENGLISH).format(new Date());
		String packageName = context.getPackageName();
		// Only dataDir is read from the result; NameNotFoundException from this lookup propagates
		// to the caller.
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
				PackageManager.GET_META_DATA);
		String appBaseDir = appInfo.dataDir;
		File appDir = new File(appBaseDir);
		File appPrefsDir = new File(appDir, "shared_prefs");
		// Android stores default preferences as "<package>_preferences.xml" under the app's
		// shared_prefs directory.
		File appPrefsFile = new File(appPrefsDir, packageName + "_preferences.xml");
		String libraryDir = Utils.getLibraryDirectory();
		// The "backup:" prefix is what BackupNameFilter looks for when restoreBackup lists
		// candidates.
		String deststr = libraryDir + File.separator + "backup:" + timeStamp;
		File destBackupDir = new File(deststr);
		// An existing directory of the same name is reused, so the copies below write over its
		// files.
		if (!destBackupDir.exists()) {
			destBackupDir.mkdir();
		}
		// The copy is stored under the fixed name shared_prefs.xml, which is the name
		// restoreFromPath reads back.
		Utils.copyFile(appPrefsFile, new File(deststr, "shared_prefs.xml"));
		Utils.copyFile(new File(libraryDir, "PersonalData.cdb"), new File(deststr, "PersonalData.cdb"));
		LocalBackupHelper.sortBackupFiles();
	}

	public static void restoreBackup(final Context context) throws NameNotFoundException, IOException {
		String libraryDir = Utils.getLibraryDirectory();
		File libraryDirFile = new File(libraryDir);
		File[] backupFiles = libraryDirFile.listFiles(new BackupNameFilter());
		// Two or more entries give a chooser, exactly one is restored without asking, and none (or
		// a null list from an unreadable directory) gives a warning dialog.
		if ((backupFiles != null) && (backupFiles.length > 1)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setTitle(R.string.backup_restore);
			String[] list = new String[backupFiles.length];
			// Index i of list names backupFiles[i], so the position tapped in the dialog selects
			// the same File inside RestoreClickListener.
			for (int i = (list.length - 1); i >= 0; i--) {
				list[i] = backupFiles[i].getName();
			}
			alert.setItems(list, new RestoreClickListener(context, libraryDir, backupFiles));
			// A null listener means Close only dismisses the dialog.
			alert.setNegativeButton(R.string.button_close, null);
			alert.show();
		} else {
			if ((backupFiles != null) && (backupFiles.length > 0)) {
				LocalBackupHelper.restoreFromPath(context, libraryDir, backupFiles[0].getAbsolutePath());
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setTitle(R.string.alert_title_message);
				alert.setMessage(R.string.message_for_warning_dialogue_box);
				alert.setPositiveButton(R.string.button_ok, null);
				alert.show();
			}
		}
	}

	/**
	 * fromPath must be a directory holding shared_prefs.xml and PersonalData.cdb, laid out as
	 * createBackup writes them. The steps run in order, so if the second copy throws, the
	 * preferences have already been replaced.
	 */
	static void restoreFromPath(Context context, String libraryDir, String fromPath) throws NameNotFoundException,
			IOException {
		String packageName = context.getPackageName();
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
				PackageManager.GET_META_DATA);
		String appBaseDir = appInfo.dataDir;
		File appDir = new File(appBaseDir);
		File appPrefsDir = new File(appDir, "shared_prefs");
		// This is the same path createBackup reads from, here used as the destination.
		File appPrefsFile = new File(appPrefsDir, packageName + "_preferences.xml");
		// Update preferences first
		Utils.copyFile(new File(fromPath, "shared_prefs.xml"), appPrefsFile);
		// First close data store
		PersonalDataStore.getInstance().close();
		File libraryDirFile = new File(libraryDir, "PersonalData.cdb");
		// The store was closed just above and is not reopened here, which is why the toast asks
		// for a restart before the restored data takes effect.
		Utils.copyFile(new File(fromPath, "PersonalData.cdb"), libraryDirFile);
		Toast.makeText(context, R.string.backup_effective_only_after_restarting, Toast.LENGTH_LONG).show();
	}
}
