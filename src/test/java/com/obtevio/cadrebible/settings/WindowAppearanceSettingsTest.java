/*
 * Builds WindowAppearanceSettings directly and checks what setAspectColour writes into the theme
 * string stored under Themes_ plus the selected theme's name. mAspect chooses which colour is
 * written: the default aspect writes TextColour, and aspect 1 writes BackgroundColour, as the
 * assertions show. Each new instance captures the themes as they stand when it is made, and a
 * negative click puts that capture back.
 */
package com.obtevio.cadrebible.settings;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A colour chosen in the appearance dialog is stored in the Themes_ preference the windows read. */
@RunWith(RobolectricTestRunner.class)
public class WindowAppearanceSettingsTest extends InstalledAppTestCase {

	@Test
	public void chosenColourIsStoredInTheSelectedThemeAndCancelRestoresIt() {
		// Colours are read back with a full alpha byte, 0xff, even though setAspectColour is given
		// them without one.
		assertEquals(0xff2c3b59, mainWindowColour("TextColour"));
		WindowAppearanceSettings settings = new WindowAppearanceSettings(context, Robolectric.buildAttributeSet().build());
		settings.mAspect = 1;
		// The colour is written at once, not on OK: the preference holds the new background before
		// any button is pressed.
		settings.setAspectColour(0x336699);
		assertEquals(0xff336699, mainWindowColour("BackgroundColour"));
		assertEquals(0xff2c3b59, mainWindowColour("TextColour"));

		// Cancel puts back the themes as they were when the dialog was made.
		settings = new WindowAppearanceSettings(context, Robolectric.buildAttributeSet().build());
		settings.setAspectColour(0x000000);
		assertEquals(0xff000000, mainWindowColour("TextColour"));
		// Cancel restores the text colour, while the background set through the first instance
		// stays, since it was already stored when this instance captured the themes.
		settings.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0xff2c3b59, mainWindowColour("TextColour"));
		assertEquals(0xff336699, mainWindowColour("BackgroundColour"));
	}

	/** Reads a colour of the main window's theme as BookmarkEditor and NoteEditor do. */
	private static int mainWindowColour(String name) {
		SharedPreferences prefs = Utils.getPreferences();
		// Falls back to the defaults from Utils.getStringSetting when a preference is unset, both
		// for the theme name and for its settings string.
		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		return Utils.parseColour(Utils.getSettings(prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme))), name);
	}
}
