/*
 * Checks the main activity's Google Play work. A fresh start with no stored registration sends a
 * push registration to the library server named in ServerUrl. A billing result that is cancelled,
 * with or without data, shows the billing error dialog.
 */
package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obtevio.cadrebible.server.LibraryServer;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** What the main window does with Google Play: push registration at start and the billing result. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest extends SettingsPageTestCase {

	@Test
	public void startRegistersForPushAndTellsTheServer() throws Exception {
		// Done before the start, so the new activity reaches this server; RegistrationId is
		// removed so that the start registers anew.
		startServer(new File("stubs/server"));
		Utils.getPreferences().edit().remove("RegistrationId").commit();
		// A second activity, built after the settings are in place.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(pumpUntil(() -> !LibraryServer.registrations().isEmpty(), 20000));
		// The server received the same id that the program saved in its preferences.
		assertEquals(Utils.getPreferences().getString("RegistrationId", ""), LibraryServer.registrations().get(0));
	}

	@Test
	public void billingAnswerWithoutDataIsReported() throws Exception {
		// With null data the result has nothing to read, and the error dialog is shown.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		pump(200);
		assertEquals(app.getString(R.string.billing_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A cancelled flow is no purchase, whatever data it carries.
		ShadowAlertDialog.reset();
		Intent cancelled = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"prem\"}");
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, cancelled);
		pump(200);
		assertEquals(app.getString(R.string.billing_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
