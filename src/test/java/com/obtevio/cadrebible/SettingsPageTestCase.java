/*
 * Drives the settings screens through their own activities. openPage clicks the main window's
 * settings button and captures the intent the main window started for a result. It builds the
 * header list from that intent, then builds the chosen page from the intent the header list would
 * start for it. tap clicks a preference in that page's list, and backToMain hands the captured
 * intent back to the main window as a finished result, so openPage must run before backToMain.
 */
package com.obtevio.cadrebible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtevio.cadrebible.settings.SettingsActivity;

import org.robolectric.Robolectric;

/**
 * For jobs started from a settings page: opens the settings from the main window's toolbar, then a
 * page from its header list, taps preferences in the page's list, and comes back to the main
 * window as the Back key does. The server stand-in is started on demand and stopped afterwards.
 */
public abstract class SettingsPageTestCase extends MainActivityTestCase {
	/**
	 * The intent the main window last started for the settings, kept so backToMain can answer that
	 * same request; it stays null until openPage has run.
	 */
	private Intent settingsIntent;

	/** Opens the settings page of the header whose "settings" argument is the given name. */
	protected PreferenceFragment openPage(String name) throws Exception {
		activity.findViewById(R.id.settingsButton).performClick();
		settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		ListAdapter adapter = headers.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
			if (header.fragmentArguments != null && name.equals(header.fragmentArguments.getString("settings"))) {
				// Builds the very intent the header list would start for this header, so the page
				// opens with the header's fragment and arguments.
				Intent intent = headers.onBuildStartFragmentIntent(header.fragment, header.fragmentArguments, header.titleRes, 0);
				SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
				pump(200);
				// The first fragment of the page activity is taken as the settings page.
				return (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
			}
		}
		throw new AssertionError("no settings page " + name);
	}

	/** Taps the preference with the given key in the page's list. */
	protected void tap(PreferenceFragment page, String key) throws Exception {
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// The click goes through the list as a real tap would, with a row view that the
				// adapter builds for that position, so the preference's own click handling runs.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				pump(200);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Leaves the settings: the main window gets the settings' result (request code 100). */
	protected void backToMain() throws InterruptedException {
		// Resolves the pending request of the captured intent, so the main window's result
		// callback runs with RESULT_OK and no data.
		shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, null);
		pump(200);
	}
}
