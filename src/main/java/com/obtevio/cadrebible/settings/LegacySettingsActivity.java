/*
 * A preference screen whose content depends on the action of the launching intent: each known
 * action loads its own preference XML and adds behaviour, and any other action loads the root
 * screen. Font entries get the current font name appended to their title in parentheses, and
 * onSharedPreferenceChanged keeps that suffix current. The sync and backup screen attaches click
 * handlers that set request flags such as DoEvernoteSync, DoDriveBackup and DoDriveRestore, run
 * local backup or restore, or open the Google account chooser. onActivityResult then stores the
 * chosen account name. The activity listens for changes to the preferences returned by
 * Utils.getPreferences.
 */
package com.obtevio.cadrebible.settings;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.Toast;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.backup.LocalBackupHelper;
import com.obtevio.cadrebible.legacy.AccountRestore;
import com.obtevio.cadrebible.legacy.BackupManager;
import com.obtevio.cadrebible.util.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;

public class LegacySettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String ACTION_MAIN = "com.obtevio.cadrebible.settings.MAIN";
	private static final String ACTION_SPLIT = "com.obtevio.cadrebible.settings.SPLIT";
	private static final String ACTION_UTILITY = "com.obtevio.cadrebible.settings.UTILITY";
	private static final String ACTION_GENERAL = "com.obtevio.cadrebible.settings.GENERAL";
	public static final String ACTION_SYNCBACKUP = "com.obtevio.cadrebible.settings.SYNCBACKUP";
	public static final String ACTION_ACCOUNT = "com.obtevio.cadrebible.settings.ACCOUNT";
	public static final String ACTION_ABOUT = "com.obtevio.cadrebible.settings.ABOUT";
	public static final String ACTION_HELP = "com.obtevio.cadrebible.settings.HELP";

	/** Unique request code for the account picker. */
	static final int REQUEST_CODE_DRIVE_ACCOUNT_PICKER = 8000;

	/**
	 * Bound to the looper of the thread that creates the activity; handed to AccountRestore and
	 * BackupManager.
	 */
	Handler mHandler = new Handler();

	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The account name is stored only when the result is OK and carries extras.
		if (requestCode == REQUEST_CODE_DRIVE_ACCOUNT_PICKER) {
			if (resultCode == android.app.Activity.RESULT_OK) {
	          if (data != null && data.getExtras() != null) {
	            String accountName =
	                data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	            // Put selected account into settings
	    		SharedPreferences prefs = Utils.getPreferences();
	    		SharedPreferences.Editor editor = prefs.edit();
        		// Committing a changed name also fires onSharedPreferenceChanged for this key,
        		// which updates the same summary.
        		editor.putString("GoogleDriveAccountName", accountName);
        		editor.commit();
        		Preference account = findPreference("GoogleDriveAccountName");
        		if (account != null)
        			account.setSummary(accountName);
	          }
	        }            
		}
    }

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set at once so that the caller sees RESULT_OK however the screen is left.
		this.setResult(RESULT_OK);

		SharedPreferences prefs = Utils.getPreferences();
		// With no preferences, no XML is loaded and the screen stays empty.
		if (prefs != null) {

			// From here on, commits made by this activity's own click handlers also reach
			// onSharedPreferenceChanged.
			prefs.registerOnSharedPreferenceChangeListener(this);

			Intent intent = getIntent();
			String action = intent.getAction();
			if (ACTION_MAIN.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_main);

				Preference changeFont = findPreference("MainFontName");
				if (changeFont != null) {
					// The stored value comes first and the Utils setting is the default; an empty
					// name falls back to a fixed font, giving a title such as "Font (DejaVuSans)".
					// onSharedPreferenceChanged relies on this " (" suffix.
					String fontName = prefs.getString("MainFontName", Utils.getStringSetting("MainFontName"));
					if ("".equals(fontName)) {
						fontName = "DejaVuSans";
					}
					changeFont.setTitle(changeFont.getTitle() + " (" + fontName + ")");
				}
				changeFont = findPreference("HebrewFontName");
				if (changeFont != null) {
					String fontName = prefs.getString("HebrewFontName", Utils.getStringSetting("HebrewFontName"));
					if ("".equals(fontName)) {
						fontName = "Cardo99s";
					}
					changeFont.setTitle(changeFont.getTitle() + " (" + fontName + ")");
				}
				changeFont = findPreference("GreekFontName");
				if (changeFont != null) {
					String fontName = prefs.getString("GreekFontName", Utils.getStringSetting("GreekFontName"));
					if ("".equals(fontName)) {
						fontName = "SBL_grk";
					}
					changeFont.setTitle(changeFont.getTitle() + " (" + fontName + ")");
				}
			} else if (ACTION_SPLIT.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_split);
				
				// Same title pattern as the main screen, for the split-view font.
				Preference changeFont = findPreference("SplitFontName");
				if (changeFont != null) {
					String fontName = prefs.getString("SplitFontName", Utils.getStringSetting("SplitFontName"));
					if ("".equals(fontName)) {
						fontName = "DejaVuSans";
					}
					changeFont.setTitle(changeFont.getTitle() + " (" + fontName + ")");
				}
				changeFont = findPreference("HebrewFontName");
				if (changeFont != null) {
					String fontName = prefs.getString("HebrewFontName", Utils.getStringSetting("HebrewFontName"));
					if ("".equals(fontName)) {
						fontName = "Cardo99s";
					}
					changeFont.setTitle(changeFont.getTitle() + " (" + fontName + ")");
				}
				changeFont = findPreference("GreekFontName");
				if (changeFont != null) {
					String fontName = prefs.getString("GreekFontName", Utils.getStringSetting("GreekFontName"));
					if ("".equals(fontName)) {
						fontName = "SBL_grk";
					}
					changeFont.setTitle(changeFont.getTitle() + " (" + fontName + ")");
				}

			} else if (ACTION_UTILITY.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_utility);
			} else if (ACTION_GENERAL.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_general);
			} else if (ACTION_ABOUT.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_about);	
			} else if (ACTION_SYNCBACKUP.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_syncbackup);

				// The XML must define this key, since the result is used without a null check; the
				// same holds for the other handlers on this screen.
				Preference sync = findPreference("EvernoteSyncNow");
				sync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
			    		SharedPreferences prefs = Utils.getPreferences();
			    		SharedPreferences.Editor editor = prefs.edit();
		        		// Only the request flag is recorded and a message shown; no sync runs in
		        		// this handler.
		        		editor.putBoolean("DoEvernoteSync", true);
		        		editor.commit();
		    			AlertDialog.Builder builder = new AlertDialog.Builder(LegacySettingsActivity.this);
		    			builder.setTitle(R.string.evernote_sync_set_title);
		    			builder.setMessage(R.string.evernote_sync_set_text);
		    			builder.setPositiveButton(R.string.go_back, null);
		    			builder.show();
						// Returning false leaves any further default click handling to run.
						return false;
					}
				});
				Preference backup = findPreference("LocalBackup");
				backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							LocalBackupHelper.createBackup(LegacySettingsActivity.this);
							// On success the toast shows the backup title; on failure the
							// exception message is appended to the failure text.
							Toast.makeText(LegacySettingsActivity.this, R.string.local_backup_title, Toast.LENGTH_LONG).show();
						} catch (Exception ex) {
							Toast.makeText(LegacySettingsActivity.this, getString(R.string.backup_failed)+""+ex.getMessage(), Toast.LENGTH_LONG).show();
						}
						return false;
					}
				});
				Preference restore = findPreference("LocalRestore");
				restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// A successful restore shows nothing here; only a failure raises a
							// toast.
							LocalBackupHelper.restoreBackup(LegacySettingsActivity.this);
						} catch (Exception ex) {
							Toast.makeText(LegacySettingsActivity.this, getString(R.string.local_restore_title)+""+ex.getMessage(), Toast.LENGTH_LONG).show();
						}
						return false;
					}
				});
				restore = findPreference("OnlineRestore");
				restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AccountRestore.restore(LegacySettingsActivity.this, mHandler);
						return false;
					}
				});
				findPreference("LegacyRestore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						BackupManager.startRestore(LegacySettingsActivity.this, mHandler, true, null);
						return false;
					}
				});
				Preference account = findPreference("GoogleDriveAccountName");
				if (account != null) {
					// The summary is set only for a non-empty stored name, prefixed with the
					// account label.
					String googleAccountName = prefs.getString("GoogleDriveAccountName", Utils.getStringSetting("GoogleDriveAccountName"));
					if (googleAccountName != null) {
						if (!"".equals(googleAccountName))
							account.setSummary(getString(R.string.account)+" "+googleAccountName);
					}
				}
				account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// blank out account name and button to go back to seeing account picker.
			    		SharedPreferences prefs = Utils.getPreferences();
			    		SharedPreferences.Editor editor = prefs.edit();
		        		// The name is cleared before the chooser opens, so a cancelled chooser
		        		// leaves no account stored.
		        		editor.putString("GoogleDriveAccountName", "");
		        		editor.commit();
						ArrayList<String> scopes = new ArrayList<String>();
						scopes.add("https://www.googleapis.com/auth/drive");
						GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
						    LegacySettingsActivity.this, scopes);
						// The credential carries the full Drive scope; the chooser result comes
						// back through onActivityResult with REQUEST_CODE_DRIVE_ACCOUNT_PICKER.
						Intent intent= credential.newChooseAccountIntent();
						startActivityForResult(intent, REQUEST_CODE_DRIVE_ACCOUNT_PICKER);
						return false;
					}
				});
				account = findPreference("GoogleDriveEnabled");
				account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The checkbox has already toggled when this listener runs, so isChecked
						// is the new state.
						CheckBoxPreference test = (CheckBoxPreference)preference;
						if (test.isChecked()) {
							boolean emptyPref = preference.getSharedPreferences().getString("GoogleDriveAccountName", "").equals("");
						    // The chooser opens only when Drive is switched on and no account name
						    // is stored.
						    if (emptyPref) {
								// blank out account name and button to go back to seeing account picker.
					    		SharedPreferences prefs = Utils.getPreferences();
					    		SharedPreferences.Editor editor = prefs.edit();
				        		editor.putString("GoogleDriveAccountName", "");
				        		editor.commit();
								ArrayList<String> scopes = new ArrayList<String>();
								scopes.add("https://www.googleapis.com/auth/drive");
								GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
								    LegacySettingsActivity.this, scopes);
								Intent intent= credential.newChooseAccountIntent();
								startActivityForResult(intent, REQUEST_CODE_DRIVE_ACCOUNT_PICKER);
						    }
						}
						return false;
					}
				});
				account = findPreference("GoogleDriveBackup");
				account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
			    		SharedPreferences prefs = Utils.getPreferences();
			    		SharedPreferences.Editor editor = prefs.edit();
			    		boolean emptyPref = preference.getSharedPreferences().getString("GoogleDriveAccountName", "").equals("");
					    if (emptyPref) {
					    	// With no account stored, the chooser is launched, yet the backup flag
					    	// is still set and the message shown at once.
					    	editor.putString("GoogleDriveAccountName", "");
							ArrayList<String> scopes = new ArrayList<String>();
							scopes.add("https://www.googleapis.com/auth/drive");
							GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
							    LegacySettingsActivity.this, scopes);
							Intent intent= credential.newChooseAccountIntent();
							startActivityForResult(intent, REQUEST_CODE_DRIVE_ACCOUNT_PICKER);
					    }
		        		// The flag is written whether or not an account exists, in the same commit
		        		// as the name.
		        		editor.putBoolean("DoDriveBackup", true);
		        		editor.commit();
		    			AlertDialog.Builder builder = new AlertDialog.Builder(LegacySettingsActivity.this);
		    			builder.setTitle(R.string.google_drive_backup_title);
		    			builder.setMessage(R.string.google_drive_backup_set_next_sync);
		    			builder.setPositiveButton(R.string.go_back, null);
		    			builder.show();
						return false;
					}
				});
				account = findPreference("GoogleDriveRestore");
				account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
			    		SharedPreferences prefs = Utils.getPreferences();
			    		SharedPreferences.Editor editor = prefs.edit();
			    		boolean emptyPref = preference.getSharedPreferences().getString("GoogleDriveAccountName", "").equals("");
					    if (emptyPref) {
					    	// Same flow as the backup handler, but it sets the restore flag.
					    	editor.putString("GoogleDriveAccountName", "");
							ArrayList<String> scopes = new ArrayList<String>();
							scopes.add("https://www.googleapis.com/auth/drive");
							GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
							    LegacySettingsActivity.this, scopes);
							Intent intent= credential.newChooseAccountIntent();
							startActivityForResult(intent, REQUEST_CODE_DRIVE_ACCOUNT_PICKER);
					    }
		        		editor.putBoolean("DoDriveRestore", true);
		        		editor.commit();
		    			AlertDialog.Builder builder = new AlertDialog.Builder(LegacySettingsActivity.this);
		    			builder.setTitle(R.string.google_drive_restore_title);
		    			builder.setMessage(R.string.google_drive_restore_set_next_sync);
		    			builder.setPositiveButton(R.string.go_back, null);
		    			builder.show();
						return false;
					}
				});
				
			} else if  (ACTION_ACCOUNT.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_account);
				Preference account = findPreference("CadreBibleUserName");
				if (account != null) {
					// The summary shows the user name only when one is stored and not empty.
					String userName = prefs.getString("CadreBibleUserName", Utils.getStringSetting("CadreBibleUserName"));
					if (userName != null) {
						if (!"".equals(userName))
							account.setSummary(getString(R.string.account)+" " + userName);
					}
				}
			} else if  (ACTION_HELP.equals(action)) {
				addPreferencesFromResource(R.xml.preferences_help);
				Preference purchasedList = findPreference("OfflineQuickStartGuide");
				purchasedList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The guide is a bundled asset shown inside a WebView in a dialog; its
						// only button closes the dialog.
						WebView webView = new WebView(LegacySettingsActivity.this);
						webView.loadUrl("file:///android_asset/images/quick_start.html");
						AlertDialog.Builder b = new AlertDialog.Builder(LegacySettingsActivity.this);
						b.setTitle(R.string.quick_start_guide);
						b.setView(webView);
						b.setPositiveButton(R.string.zoom, null);
						b.show();
						return false;
					}
				});
				
			} else {
				// Any unrecognised or missing action shows the root screen.
				addPreferencesFromResource(R.xml.preferences_root);
			}

		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Unlike onCreate, an empty name falls back to DejaVuSans for all four keys, Hebrew and
		// Greek included.
		if ("MainFontName".equals(key) || "SplitFontName".equals(key) ||
			"HebrewFontName".equals(key) || "GreekFontName".equals(key)) {
			Preference p = findPreference(key);
			String fontName = prefs.getString(key, Utils.getStringSetting(key));
			if ("".equals(fontName)) {
				fontName = "DejaVuSans";
			}
			if (p != null) {
				CharSequence oldTitle = p.getTitle();
				// Text after the last " (" is replaced, so "Font (DejaVuSans)" with a new value of
				// Gentium becomes "Font (Gentium)". The title must contain " (", since otherwise
				// lastIndexOf gives -1 and subSequence throws.
				p.setTitle(oldTitle.subSequence(0, oldTitle.toString().lastIndexOf(" (")) + " (" + fontName + ")");
			}
		}
		else if ("GoogleDriveAccountName".equals(key)) {
			Preference p = findPreference(key);
			String googleAccountName = prefs.getString("GoogleDriveAccountName", Utils.getStringSetting("GoogleDriveAccountName"));
			// Here the summary is the bare account name, without the label that onCreate adds.
			if (p != null && googleAccountName != null)
				p.setSummary(googleAccountName);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The result is already set in onCreate, so the caller receives RESULT_OK whenever the
		// user leaves this screen.
		this.setResult(RESULT_OK);
	}

}
