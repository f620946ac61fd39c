/*
 * Builds one settings page, picked by the "settings" fragment argument, and appends the current
 * font name or account name to its entries. onCreate registers the fragment as a
 * shared-preferences listener and onPause unregisters it; registration happens only in onCreate,
 * so onSharedPreferenceChanged updates titles only until the first pause. Taps on action keys set
 * request flags in preferences, run local backup or restore, or open dialogs. When no Drive
 * account is stored, they launch an account chooser whose pick returns through onActivityResult
 * and is saved as GoogleDriveAccountName.
 */
package com.obtevio.cadrebible.settings;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.Toast;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.backup.LocalBackupHelper;
import com.obtevio.cadrebible.legacy.AccountRestore;
import com.obtevio.cadrebible.legacy.BackupManager;
import com.obtevio.cadrebible.util.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Ties the chooser launched from onPreferenceTreeClick to its result in onActivityResult, so
	 * it must stay distinct from any other request code this fragment starts.
	 */
	static final int REQUEST_CODE_DRIVE_ACCOUNT_PICKER = 8000;
	/**
	 * Bound to the thread that constructs the fragment, and handed to both restore helpers in
	 * onPreferenceTreeClick.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			SharedPreferences preferences = Utils.getPreferences();
			preferences.registerOnSharedPreferenceChangeListener(this);
			Preference myPref;
			// A missing or unknown value loads no resource, leaving the page empty. If the
			// fragment has no arguments, the exception lands in the catch below, with the same
			// result.
			String settings = getArguments().getString("settings");

			if ("main".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_main);

				myPref = findPreference("MainFontName");
				if (myPref != null) {
					// The stored value wins, and Utils.getStringSetting supplies the default only
					// when the key is absent. An empty name is displayed as DejaVuSans, so a title
					// "Font" becomes "Font (DejaVuSans)".
					String fontName = preferences.getString("MainFontName",
							Utils.getStringSetting("MainFontName"));
					if ("".equals(fontName))
						fontName = "DejaVuSans";
					// This " (name)" suffix is what onSharedPreferenceChanged later cuts off by
					// searching for the last " (" in the title.
					myPref.setTitle(myPref.getTitle() + " (" + fontName + ')');
				}
				// Each script has its own display name for an empty value: Cardo99s for Hebrew
				// here, and SBL_grk for Greek below.
				myPref = findPreference("HebrewFontName");
				if (myPref != null) {
					String fontName = preferences.getString("HebrewFontName",
							Utils.getStringSetting("HebrewFontName"));
					if ("".equals(fontName))
						fontName = "Cardo99s";
					myPref.setTitle(myPref.getTitle() + " (" + fontName + ')');
				}

				myPref = findPreference("GreekFontName");
				if (myPref != null) {
					String fontName = preferences.getString("GreekFontName",
							Utils.getStringSetting("GreekFontName"));
					if ("".equals(fontName))
						fontName = "SBL_grk";
					myPref.setTitle(myPref.getTitle() + " (" + fontName + ')');
				}

			} else if ("split".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_split);
				// The split page repeats the main page's labelling, and an empty split font name
				// is also shown as DejaVuSans.
				myPref = findPreference("SplitFontName");
				if (myPref != null) {
					String fontName = preferences.getString("SplitFontName",
							Utils.getStringSetting("SplitFontName"));
					if ("".equals(fontName))
						fontName = "DejaVuSans";
					myPref.setTitle(myPref.getTitle() + " (" + fontName + ')');
				}

				myPref = findPreference("HebrewFontName");
				if (myPref != null) {
					String fontName = preferences.getString("HebrewFontName",
							Utils.getStringSetting("HebrewFontName"));
					if ("".equals(fontName))
						fontName = "Cardo99s";
					myPref.setTitle(myPref.getTitle() + " (" + fontName + ')');
				}

				myPref = findPreference("GreekFontName");
				if (myPref != null) {
					String fontName = preferences.getString("GreekFontName",
							Utils.getStringSetting("GreekFontName"));
					if ("".equals(fontName))
						fontName = "SBL_grk";
					myPref.setTitle(myPref.getTitle() + " (" + fontName + ')');
				}
			} else if ("utility".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_utility);
			} else if ("general".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_general);
			} else if ("account".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_account);
				myPref = findPreference("CadreBibleUserName");
				if (myPref != null) {
					String userName = preferences.getString(
							"CadreBibleUserName",
							Utils.getStringSetting("CadreBibleUserName"));
					// The summary changes only for a non-empty name, giving the current_user text,
					// a space and the name, such as "<current_user> user1". Otherwise the summary
					// from the XML stays.
					if (userName == null || "".equals(userName)) {
						// Do nothing
					} else {
						myPref.setSummary(getString(R.string.current_user)
								+ ' ' + userName);
					}
				}
			} else if ("syncbackup".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_backup);

				myPref = findPreference("GoogleDriveAccountName");
				if (myPref != null) {
					String userName = preferences
							.getString("GoogleDriveAccountName", Utils
									.getStringSetting("GoogleDriveAccountName"));
					// Same rule as the account page: only a non-empty Drive account name replaces
					// the XML summary.
					if (userName == null || "".equals(userName)) {
						// Do nothing
					} else {
						myPref.setSummary(getString(R.string.current_user)
								+ ' ' + userName);
					}
				}
			} else if ("about".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_about);

			} else if ("help".equals(settings)) {
				addPreferencesFromResource(R.xml.preference_help);
			}

		} catch (Exception e) {
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// After this, preference changes no longer reach onSharedPreferenceChanged, because
			// nothing registers the listener again on resume.
			SharedPreferences preferences = Utils.getPreferences();
			if (preferences != null)
				preferences.unregisterOnSharedPreferenceChangeListener(this);
		} catch (Exception ex) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_DRIVE_ACCOUNT_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// Only a successful pick that carries extras is stored. A cancelled chooser
					// leaves GoogleDriveAccountName as it was, which on the chooser paths is the
					// empty string written before launch.
					if (data != null && data.getExtras() != null) {
						String accountName = data
								.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						SharedPreferences.Editor editor = Utils
								.getPreferences().edit();
						editor.putString("GoogleDriveAccountName", accountName);
						editor.commit();
						// Launching the chooser pauses the fragment and removes the listener, so
						// the summary must be set directly here. It shows the bare account name,
						// without the current_user prefix used in onCreate.
						Preference myPref = findPreference("GoogleDriveAccountName");
						if (myPref != null) {
							myPref.setSummary(accountName);
						}

					}
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Every branch falls through to the superclass call at the end, except the quick start
		// guide, which returns false.
		if (preference != null && preference.getKey() != null) {
			if (preference.getKey().equals("EvernoteSyncNow")) {
				SharedPreferences.Editor editor = Utils.getPreferences().edit();
				// Only a sync request flag is committed here, and no sync runs in this method. The
				// dialog just acknowledges the request.
				editor.putBoolean("DoEvernoteSync", true);
				editor.commit();
				AlertDialog.Builder alert = new AlertDialog.Builder(
						preferenceScreen.getContext());
				alert.setTitle(R.string.sync_with_evernote);
				alert.setMessage(R.string.note_evernote_sync_start);
				alert.setPositiveButton(2131165600, null);
				alert.show();
			} else if (preference.getKey().equals("GoogleDriveAccountName")) {
				SharedPreferences.Editor editor = Utils.getPreferences().edit();
				// The stored name is cleared before the chooser opens, so cancelling the chooser
				// leaves no account set.
				editor.putString("GoogleDriveAccountName", "");
				editor.commit();

				ArrayList<String> scopes = new ArrayList<String>();
				// The credential asks for the full Google Drive OAuth scope, and only its account
				// chooser intent is used.
				scopes.add("https://www.googleapis.com/auth/drive");
				GoogleAccountCredential credential = GoogleAccountCredential
						.usingOAuth2(getActivity(), scopes);
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_CODE_DRIVE_ACCOUNT_PICKER);

			} else if (preference.getKey().equals("LocalBackup")) {
				try {
					// The success toast appears only when createBackup returns without throwing.
					LocalBackupHelper.createBackup(preferenceScreen.getContext());
					Toast.makeText(preferenceScreen.getContext(),
							R.string.backup_success, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					// The failure message uses the backup_failed string followed by the exception
					// text.
					Toast.makeText(preferenceScreen.getContext(),
							getString(R.string.backup_failed) + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			} else if (preference.getKey().equals("LocalRestore")) {
				try {
					// A local restore that succeeds shows no toast here, and only failures are
					// reported.
					LocalBackupHelper.restoreBackup(preferenceScreen.getContext());
				} catch (Exception e) {
					Toast.makeText(
							preferenceScreen.getContext(),
							getString(R.string.restore_backup_failed)
									+ e.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else if (preference.getKey().equals("OnlineRestore")) {
				AccountRestore.restore(preferenceScreen.getContext(), mHandler);
			} else if (preference.getKey().equals("LegacyRestore")) {
				BackupManager.startRestore(preferenceScreen.getContext(),
						mHandler, true, null);
			} else if (preference.getKey().equals("GoogleDriveBackup")) {
				SharedPreferences.Editor editor = Utils.getPreferences().edit();
				SharedPreferences sharedPreferences = preference
						.getSharedPreferences();
				String account = sharedPreferences.getString(
						"GoogleDriveAccountName", "");
				// With no account stored, the chooser is launched, but DoDriveBackup is still
				// committed and the dialog shown at once. The flag is therefore set before any
				// account has been picked.
				if (account.equals("")) {
					editor.putString("GoogleDriveAccountName", "");
					ArrayList<String> scopes = new ArrayList<String>();
					scopes.add("https://www.googleapis.com/auth/drive");
					GoogleAccountCredential credential = GoogleAccountCredential
							.usingOAuth2(getActivity(), scopes);
					startActivityForResult(credential.newChooseAccountIntent(),
							REQUEST_CODE_DRIVE_ACCOUNT_PICKER);
				}
				editor.putBoolean("DoDriveBackup", true);
				editor.commit();
				AlertDialog.Builder alert = new AlertDialog.Builder(
						preferenceScreen.getContext());
				alert.setTitle(R.string.google_drive_backup);
				alert.setMessage(R.string.note_google_drive_backup_start);
				alert.setPositiveButton(2131165600, null);
				alert.show();
			} else if (preference.getKey().equals("GoogleDriveRestore")) {
				SharedPreferences.Editor editor = Utils.getPreferences().edit();
				SharedPreferences sharedPreferences = preference
						.getSharedPreferences();
				String account = sharedPreferences.getString(
						"GoogleDriveAccountName", "");
				// Follows the same flow as the backup branch, but commits DoDriveRestore instead.
				if (account.equals("")) {
					editor.putString("GoogleDriveAccountName", "");
					ArrayList<String> scopes = new ArrayList<String>();
					scopes.add("https://www.googleapis.com/auth/drive");
					GoogleAccountCredential credential = GoogleAccountCredential
							.usingOAuth2(getActivity(), scopes);
					startActivityForResult(credential.newChooseAccountIntent(),
							REQUEST_CODE_DRIVE_ACCOUNT_PICKER);
				}
				editor.putBoolean("DoDriveRestore", true);
				editor.commit();
				AlertDialog.Builder alert = new AlertDialog.Builder(
						preferenceScreen.getContext());
				alert.setTitle(R.string.google_drive_restore);
				alert.setMessage(R.string.note_google_drive_restore_start);
				alert.setPositiveButton(2131165600, null);
				alert.show();
			} else if (preference.getKey().equals("GoogleDriveEnabled")) {
				// The checkbox has already toggled when this runs, so true means Drive was just
				// enabled. An account is requested only then, and only if none is stored.
				if (((CheckBoxPreference) preference).isChecked()) {
					SharedPreferences sharedPreferences = preference
							.getSharedPreferences();
					String account = sharedPreferences.getString(
							"GoogleDriveAccountName", "");
					if (account.equals("")) {
						SharedPreferences.Editor editor = Utils
								.getPreferences().edit();
						editor.putString("GoogleDriveAccountName", "");
						editor.commit();

						ArrayList<String> scopes = new ArrayList<String>();
						scopes.add("https://www.googleapis.com/auth/drive");
						GoogleAccountCredential credential = GoogleAccountCredential
								.usingOAuth2(getActivity(), scopes);
						startActivityForResult(credential.newChooseAccountIntent(),
								REQUEST_CODE_DRIVE_ACCOUNT_PICKER);
					}
				}
			} else if (preference.getKey().equals("OfflineQuickStartGuide")) {
				// The guide is a bundled HTML asset shown in a WebView inside a dialog. Returning
				// false skips the superclass handling for this key.
				WebView wv = new WebView(preferenceScreen.getContext());
				wv.loadUrl("file:///android_asset/images/quick_start.html");
				AlertDialog.Builder alert = new AlertDialog.Builder(
						preferenceScreen.getContext());
				alert.setTitle(R.string.online_quick_help_title);
				alert.setView(wv);
				alert.setPositiveButton(2131165601, null);
				alert.show();
				return false;
			}
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		if ("MainFontName".equals(key) || "SplitFontName".equals(key)
				|| "HebrewFontName".equals(key) || "GreekFontName".equals(key)) {
			Preference myPref = findPreference(key);
			String strValue = preferences.getString(key,
					Utils.getStringSetting(key));
			// All four font keys show DejaVuSans when empty, unlike onCreate, where Hebrew falls
			// back to Cardo99s and Greek to SBL_grk.
			if ("".equals(strValue))
				strValue = "DejaVuSans";
			if (myPref != null) {
				CharSequence t = myPref.getTitle();

				// Rebuilds the title by cutting at the last " (" that onCreate appended, so "Font
				// (Cardo99s)" becomes "Font (SBL_grk)" after a change.
				myPref.setTitle(t.subSequence(0,
						t.toString().lastIndexOf(" ("))
						+ " (" + strValue + ')');
			}
		} else if ("GoogleDriveAccountName".equals(key)) {
			Preference myPref = findPreference(key);
			String strValue = preferences.getString(key,
					Utils.getStringSetting(key));
			// A null value leaves the summary unchanged, but an empty string replaces it with an
			// empty summary.
			if (myPref != null && strValue != null) {
				myPref.setSummary(strValue);
			}
		} else if ("WindowsSync".equals(key)) {
			int syncType = preferences.getInt(key, Utils.getIntSetting(key));
			// Only the value 4 brings up the note dialog, and any other sync type is accepted
			// without comment.
			if (syncType == 4) {
				Preference myPref = findPreference(key);
				AlertDialog.Builder alert = new AlertDialog.Builder(
						myPref.getContext());
				alert.setTitle(R.string.windows_sync);
				alert.setMessage(R.string.note_mobi_only_feature);
				alert.setPositiveButton(2131165600, null);
				alert.show();
			}
		}
	}

}
