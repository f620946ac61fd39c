package com.obtevio.cadrebible.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.SettingsPageTestCase;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.server.LibraryServer;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The sync and backup page's imports of the old app's backup: from the device and from the account. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRestorePageTest extends SettingsPageTestCase {
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();

	/** An old-format backup holding one note on Genesis 2:3. */
	private static byte[] oldBackup(String title) {
		// Each section is a name line, then its rows, then an empty line. The Notes section holds
		// the one comma-separated note row, with the given title in its third field.
		return String.join("\n", "Notes", "1,2013-Jan-05 10:20:30," + title + ",Body,1,1,2,3,3,0,0", "", "Categories", "",
				"Bookmarks", "", "Sessions", "", "SessionReferences", "", "ReadingPlans", "", "VerseSelection", "",
				"VerseSelectionReferences", "", "Highlights", "", "Underlines", "", "CurrentPlan", "").getBytes();
	}

	private AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void oldBackupFileIsImportedFromTheSettings() throws Exception {
		PreferenceFragment page = openPage("syncbackup");
		// Without a backup file the user is told so.
		tap(page, "LegacyRestore");
		// With no backup file in place, the page answers with the nofile message dialog.
		assertEquals(app.getString(R.string.restore_nofile_message), shadowOf(latestDialog()).getMessage());

		// The file named "backup" in the backup directory is the one the device restore reads.
		Files.write(new File(BackupManager.getBackupDirectory(), "backup").toPath(), oldBackup("Old note"));
		tap(page, "LegacyRestore");
		assertTrue(pumpUntil(() -> PersonalDataStore.getInstance().getMarginNotes().length == 1, 10000));
		assertEquals("Old note", PersonalDataStore.getInstance().getMarginNotes()[0].getName());
	}

	@Test
	public void accountBackupIsArchivedOrRestoredFromTheServer() throws Exception {
		File backups = serverFolder.newFolder("backups");
		Files.write(new File(backups, "reader@example.com").toPath(), oldBackup("Account note"));
		startServer(serverFolder.getRoot());
		LibraryServer.addAccount("reader@example.com", "secret");
		PreferenceFragment page = openPage("syncbackup");
		// With no account name the server gives nothing back.
		tap(page, "OnlineRestore");
		// Without a user name in the preferences, the restore only toasts that the account info is
		// invalid and does not report a restore.
		assertTrue(pumpUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.contains(app.getString(R.string.account_info_invalid)), 10000));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.account_restored)));

		Utils.getPreferences().edit().putString("CadreBibleUserName", "reader@example.com")
				.putString("CadreBiblePassword", "secret").commit();
		tap(page, "OnlineRestore");
		// With the account set, the restore asks through the import_library dialog, and the
		// account_restored toast is shown as well.
		assertTrue(pumpUntil(() -> latestDialog() != null && app.getString(R.string.import_library)
				.equals(shadowOf(latestDialog()).getMessage()), 10000));
		assertTrue(pumpUntil(() -> ShadowToast.showedToast(app.getString(R.string.account_restored)), 10000));
		// The neutral answer only archives the download as backup_auto_archive and imports no
		// notes.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		pump(200);
		assertTrue(new File(BackupManager.getBackupDirectory(), "backup_auto_archive").isFile());
		assertEquals(0, PersonalDataStore.getInstance().getMarginNotes().length);

		// Keeping this dialog lets the wait below recognise the new dialog that the next restore
		// opens.
		AlertDialog archived = latestDialog();
		tap(page, "OnlineRestore");
		assertTrue(pumpUntil(() -> latestDialog() != archived, 10000));
		// Yes is answered on two dialogs in turn, and only after both does the note get imported.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> PersonalDataStore.getInstance().getMarginNotes().length == 1, 10000));
		assertEquals("Account note", PersonalDataStore.getInstance().getMarginNotes()[0].getName());
	}
}
