/*
 * Opens each settings page through the inherited openPage and checks the outcome where it shows:
 * stored preferences, toasts, dialog contents, and the HTML the main window loads after
 * backToMain. PAGES lists the page keys in the order of the legacy settings screen's entries, so
 * index i must name the same page in both. The before and after methods switch spinners to real
 * selection for every test here, so that the appearance dialog's listeners fire when a test calls
 * setSelection.
 */
package com.obtevio.cadrebible.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.SettingsPageTestCase;
import com.obtevio.cadrebible.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings pages, window themes, reset and quick start guide, used from the main window. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends SettingsPageTestCase {
	/**
	 * The first test pairs PAGES[i] with the i-th entry of the legacy screen, so this order must
	 * match that screen.
	 */
	private static final String[] PAGES = {"main", "split", "utility", "general", "account", "syncbackup", "about", "help"};

	/** A spinner tells its listener of a new choice when it is laid out, with the chosen row, as on a device. */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void plainSpinners() {
		// Clearing the property keeps real spinner selection from carrying over into other test
		// classes.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void everyPageOpensWithItsPreferencesInBothSettingsScreens() throws Exception {
		LegacySettingsActivity root = Robolectric.buildActivity(LegacySettingsActivity.class).setup().get();
		PreferenceScreen legacyPages = root.getPreferenceScreen();
		assertEquals(PAGES.length, legacyPages.getPreferenceCount());
		for (int i = 0; i < PAGES.length; i++) {
			int shown = openPage(PAGES[i]).getPreferenceScreen().getPreferenceCount();
			assertTrue(PAGES[i], shown > 0);
			// Each legacy entry's intent opens its page in a new LegacySettingsActivity, which
			// must show the same number of preferences as the fragment.
			LegacySettingsActivity legacy = Robolectric.buildActivity(LegacySettingsActivity.class,
					legacyPages.getPreference(i).getIntent()).setup().get();
			assertEquals(PAGES[i], shown, legacy.getPreferenceScreen().getPreferenceCount());
		}
		// The font entry's title carries the current font name in brackets.
		assertEquals("Font (DejaVuSans)", openPage("main").findPreference("MainFontName").getTitle().toString());
	}

	@Test
	public void fontSizeChosenFromTheListShowsInTheMainWindow() throws Exception {
		PreferenceFragment page = openPage("main");
		// A size picked and then cancelled is not saved when the list is next closed with OK.
		tap(page, "MainFontSize");
		AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
		cancelled.getListView().performItemClick(null, 7, 0); // "32"
		cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pump(200);
		// Reopening the list and pressing OK with no new choice keeps the default 18, which shows
		// the cancelled 32 was dropped.
		tap(page, "MainFontSize");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		assertEquals(18, Utils.getPreferences().getInt("MainFontSize", 0));

		tap(page, "MainFontSize");
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		sizes.getListView().performItemClick(null, 6, 0); // "28"
		sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		// Back in the main window, the page is reloaded with the chosen size.
		backToMain();
		assertTrue(pumpUntil(() -> page(mainWindow()).contains("font: 28px"), 10000));
	}

	@Test
	public void userThemeWithAChangedTextColourShowsInTheMainWindow() throws Exception {
		tap(openPage("main"), "MainAppearance");
		AlertDialog appearance = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner themes = (Spinner) appearance.findViewById(R.id.themeChooser);
		Spinner colours = (Spinner) appearance.findViewById(R.id.coloursChooser);
		pump(300);
		addTheme(appearance, "");
		assertEquals(2, themes.getCount()); // Default_Theme and Night: an empty name adds no theme
		addTheme(appearance, "Sepia Tone");
		// Spaces in a theme name are stored as underscores, and the new theme becomes the selected
		// one.
		assertEquals("Sepia_Tone", themes.getSelectedItem());
		// Scans the colour adapter from position 1 for the entry equal to 0x3366cc.
		int blue = 1;
		while (!Integer.valueOf(0x3366cc).equals(colours.getAdapter().getItem(blue))) blue++;
		colours.setSelection(blue);
		pump(300);
		// The user looks at another theme, whose colours are fixed, and picks the new one again.
		themes.setSelection(1);
		pump(300);
		assertFalse(colours.isEnabled());
		themes.setSelection(2);
		pump(300);
		// Only OK stores the theme; the main page's style then carries the new text colour.
		appearance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToMain();
		assertTrue(pumpUntil(() -> page(mainWindow()).contains("padding: 0; color: #3366cc;"), 10000));
	}

	@Test
	public void resetSettingsBringsBackTheDefaultFontSize() throws Exception {
		// A size other than the default gives reset something to undo.
		Utils.getPreferences().edit().putInt("MainFontSize", 28).commit();
		tap(openPage("general"), "ResetSettings");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		assertEquals(activity.getString(R.string.restore_default_settings_success), ShadowToast.getTextOfLatestToast());
		// The last load is recorded so the wait can detect a fresh load after returning to the
		// main window.
		Object before = shadowOf(mainWindow()).getLastLoadDataWithBaseURL();
		backToMain();
		assertTrue(pumpUntil(() -> shadowOf(mainWindow()).getLastLoadDataWithBaseURL() != before, 10000));
		// 18 is the default size, the same one the cancelled-choice case above falls back to.
		assertTrue(page(mainWindow()).contains("font: 18px"));
	}

	@Test
	public void quickStartGuideShowsTheBundledPage() throws Exception {
		tap(openPage("help"), "OfflineQuickStartGuide");
		AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.online_quick_help_title), shadowOf(guide).getTitle().toString());
		// The guide dialog's view is a WebView loaded from the app's assets; opening the asset
		// below fails with an exception if the file is not bundled.
		assertEquals("file:///android_asset/images/quick_start.html", shadowOf((WebView) shadowOf(guide).getView()).getLastLoadedUrl());
		activity.getAssets().open("images/quick_start.html").close();
	}

	/** Taps the appearance dialog's add button and saves the typed name. */
	private void addTheme(AlertDialog appearance, String name) throws InterruptedException {
		// The add button opens a second dialog holding a text field; after OK the pump lets the
		// theme list refresh.
		appearance.findViewById(R.id.addTheme).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText(name);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(300);
	}

	/** The main reading window. */
	private WebView mainWindow() {
		return (WebView) activity.findViewById(R.id.mainBrowser);
	}
}
