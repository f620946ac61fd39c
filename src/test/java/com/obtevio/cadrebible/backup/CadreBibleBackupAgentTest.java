/*
 * Checks that the manifest names this backup agent, then reads the agent's helpers from its
 * dispatcher by reflection. The prefs helper's first group must be an existing shared preferences
 * file. The personaldata helper's first name must lead to PersonalData.cdb in the library
 * directory.
 */
package com.obtevio.cadrebible.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupHelper;

import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * Android backup (the agent the manifest registers) covers the preferences file and the personal
 * data that the app keeps. Robolectric does not run the helpers' native copying, so the test
 * checks where the helpers point: each name must resolve to the file the app writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CadreBibleBackupAgentTest extends InstalledAppTestCase {

	@Test
	public void helpersNameTheFilesTheAppKeeps() throws Exception {
		// Writing a setting makes sure the preferences file exists on disk before its presence is
		// checked.
		Utils.getPreferences().edit().putString("MainSelectedTheme", "Night").commit();
		assertEquals(CadreBibleBackupAgent.class.getName(), context.getApplicationInfo().backupAgentName);
		CadreBibleBackupAgent agent = Robolectric.setupBackupAgent(CadreBibleBackupAgent.class);
		// The helpers are read from the dispatcher's map by the keys the agent registered them
		// under.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");

		String[] groups = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		assertTrue(new File(context.getApplicationInfo().dataDir, "shared_prefs/" + groups[0] + ".xml").isFile());
		// FileBackupHelper reads each name relative to the files directory.
		String[] files = ReflectionHelpers.getField(helpers.get("personaldata"), "mFiles");
		// Canonical forms are compared, so a relative name, even one with .. steps, still matches
		// the library path.
		File backedUp = new File(agent.getFilesDir(), files[0]).getCanonicalFile();
		assertEquals(new File(Utils.getLibraryDirectory(), "PersonalData.cdb").getCanonicalFile(), backedUp);
		assertTrue(backedUp.isFile());
	}
}
