/*
 * Runs one round of local backup. A restore with nothing saved may only raise a dialog. Then a tag
 * and a theme setting are saved, changed after the backup, and the restore has to bring both back.
 * The theme is checked in the default preferences file on disk.
 */
package com.obtevio.cadrebible.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Tag;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The settings page's local backup and restore of the preferences and the personal data. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupHelperTest extends InstalledAppTestCase {

	@Test
	public void backupIsRestoredOverLaterChanges() throws Exception {
		// With no backup yet, restoring only warns.
		LocalBackupHelper.restoreBackup(context);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		Tag tag = new Tag();
		tag.setName("Kept");
		// The tag is stored before createBackup, so the backup holds it.
		PersonalDataStore.getInstance().insertTag(tag);
		Utils.getPreferences().edit().putString("MainSelectedTheme", "Night").commit();
		LocalBackupHelper.createBackup(context);

		PersonalDataStore.getInstance().deleteTag(tag);
		Utils.getPreferences().edit().putString("MainSelectedTheme", "Default_Theme").commit();
		// A single backup is restored at once.
		LocalBackupHelper.restoreBackup(context);

		// Only one tag exists after the restore, so the first entry is the restored one.
		assertEquals("Kept", PersonalDataStore.getInstance().getAllTags()[0].getName());
		File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs/" + context.getPackageName() + "_preferences.xml");
		// A text search is enough here, because the file holds Night only if the restore wrote it
		// back.
		assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains("Night"));
	}
}
