package com.obtevio.cadrebible.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtevio.cadrebible.MainActivityTestCase;
import com.obtevio.cadrebible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends MainActivityTestCase {

	private Intent settingsIntent;

	/** Opens the settings from the toolbar and then the page of the header with the given "settings" extra. */
	private PreferenceFragment openPage(String name) throws Exception {
		if (settingsIntent == null) {
			activity.findViewById(R.id.settingsButton).performClick();
			settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		}
		SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		ListAdapter adapter = headers.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
			if (name.equals(header.fragmentArguments.getString("settings"))) {
				Intent intent = headers.onBuildStartFragmentIntent(header.fragment, header.fragmentArguments, header.titleRes, 0);
				SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
				pump(200);
				return (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
			}
		}
		return null;
	}

	/** Taps the preference with the given key in the page's list. */
	private void tap(PreferenceFragment page, String key) throws Exception {
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				pump(200);
				return;
			}
		}
		throw new AssertionError("no " + key);
	}

	@Test
	public void fontSize() throws Exception {
		System.out.println("BEFORE " + page(com.obtevio.cadrebible.MainActivityAccess.main()).contains("font: 18px"));
		PreferenceFragment main = openPage("main");
		tap(main, "MainFontSize");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + dialog + " " + dialog.getListView().getCount());
		dialog.getListView().performItemClick(null, 6, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		System.out.println("PREF " + com.obtevio.cadrebible.util.Utils.getPreferences().getAll());
		shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, null);
		pumpUntil(() -> page(com.obtevio.cadrebible.MainActivityAccess.main()).contains("font: 28px"), 10000);
		System.out.println("AFTER " + page(com.obtevio.cadrebible.MainActivityAccess.main()).contains("font: 28px"));
	}

	@Test
	public void theme() throws Exception {
		PreferenceFragment main = openPage("main");
		tap(main, "MainAppearance");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + dialog);
		android.view.View view = dialog.findViewById(R.id.themeChooser);
		System.out.println("VIEW " + view);
		dialog.findViewById(R.id.addTheme).performClick();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		android.widget.EditText input = (android.widget.EditText) shadowOf(name).getView();
		input.setText("Sepia Tone");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		System.out.println("PREF " + com.obtevio.cadrebible.util.Utils.getPreferences().getAll());
		android.widget.Spinner colours = (android.widget.Spinner) dialog.findViewById(R.id.coloursChooser);
		System.out.println("COLOURS " + colours.isEnabled() + " " + colours.getCount() + " " + colours.getSelectedItemPosition());
		colours.setSelection(8);
		pump(300);
		System.out.println("PREF " + com.obtevio.cadrebible.util.Utils.getPreferences().getAll());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, null);
		pumpUntil(() -> page(com.obtevio.cadrebible.MainActivityAccess.main()).contains("color: #801206"), 10000);
		System.out.println("AFTER " + page(com.obtevio.cadrebible.MainActivityAccess.main()).contains("color: #801206"));
	}

	@Test
	public void resetAndHelp() throws Exception {
		PreferenceFragment general = openPage("general");
		com.obtevio.cadrebible.util.Utils.getPreferences().edit().putInt("MainFontSize", 28).commit();
		tap(general, "ResetSettings");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		System.out.println("PREF " + com.obtevio.cadrebible.util.Utils.getPreferences().getAll());
		PreferenceFragment help = openPage("help");
		tap(help, "OfflineQuickStartGuide");
		AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("GUIDE " + shadowOf(guide).getTitle() + " " + shadowOf((android.webkit.WebView) shadowOf(guide).getView()).getLastLoadedUrl());
	}

	@Test
	public void legacy() throws Exception {
		LegacySettingsActivity root = Robolectric.buildActivity(LegacySettingsActivity.class).setup().get();
		PreferenceScreen screen = root.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Intent intent = screen.getPreference(i).getIntent();
			LegacySettingsActivity page = Robolectric.buildActivity(LegacySettingsActivity.class, intent).setup().get();
			System.out.println("LEGACY " + intent.getAction() + " " + page.getPreferenceScreen().getPreferenceCount());
		}
	}

	@Test
	public void explore() throws Exception {
		activity.findViewById(R.id.settingsButton).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("STARTED " + started.intent + " " + started.requestCode);
		SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		ListAdapter adapter = headers.getListAdapter();
		System.out.println("HEADERS " + adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
			Intent intent = headers.onBuildStartFragmentIntent(header.fragment, header.fragmentArguments, header.titleRes, 0);
			SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
			pump(200);
			for (Fragment f : page.getFragmentManager().getFragments()) {
				System.out.println("PAGE " + header.fragmentArguments + " " + f);
				if (f instanceof PreferenceFragment) {
					PreferenceScreen screen = ((PreferenceFragment) f).getPreferenceScreen();
					System.out.println("  count " + (screen == null ? -1 : screen.getPreferenceCount()));
					for (int j = 0; screen != null && j < screen.getPreferenceCount(); j++) {
						Preference p = screen.getPreference(j);
						System.out.println("   " + p.getClass().getSimpleName() + " " + p.getKey() + " " + p.getTitle());
					}
					System.out.println("  list " + (f.getView() == null ? null : f.getView().findViewById(android.R.id.list)));
				}
			}
		}
	}
}
