/*
 * Starts a library server from stubs/server, registers an account there, and stores the same
 * credentials in the preferences the account page reads. productList taps the PurchasedProducts
 * entry and waits for a new alert dialog, which appears only after the server has answered.
 * Granting a product changes what the next tap lists.
 */
package com.obtevio.cadrebible.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;

import com.obtevio.cadrebible.SettingsPageTestCase;
import com.obtevio.cadrebible.server.LibraryServer;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The account page's list of purchased products, as the server stand-in answers it. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest extends SettingsPageTestCase {

	/** Taps the products entry, reads the list in the dialog it opens once the answer is in, and closes it. */
	private String productList(PreferenceFragment page) throws Exception {
		// The dialog is remembered so the wait can tell a new dialog from one left over by an
		// earlier tap.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(page, "PurchasedProducts");
		assertTrue(pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		// The message is read after OK closes the dialog, from the shadow that still holds it.
		return shadowOf(list).getMessage().toString();
	}

	@Test
	public void productsListShowsWhatTheAccountOwns() throws Exception {
		startServer(new File("stubs/server"));
		LibraryServer.addAccount("reader@example.com", "secret");
		Utils.getPreferences().edit().putString("CadreBibleUserName", "reader@example.com")
				.putString("CadreBiblePassword", "secret").commit();
		PreferenceFragment page = openPage("account");
		// With nothing granted, only the store heading and a newline come back; each product adds
		// a tab-indented line.
		assertEquals("CadreBible Store:\n", productList(page));

		LibraryServer.grant("reader@example.com", "Premium Sample Bible");
		assertEquals("CadreBible Store:\n\tPremium Sample Bible\n", productList(page));
	}
}
