/*
 * Turns on the Drive setting when the dialog button is pressed. It saves the enabled flag, builds
 * an OAuth2 credential for the full Drive scope and, if no account name is stored, starts the
 * account chooser. The chooser's result comes back to the activity's onActivityResult under
 * request code 8000.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;

class DriveAuthListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DriveAuthListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final SharedPreferences.Editor editor = Utils.getPreferences().edit();
        editor.putBoolean("GoogleDriveEnabled", true);
        editor.commit();

        final ArrayList<String> scopes = new ArrayList<String>();
        scopes.add(DriveScopes.DRIVE);
        final GoogleAccountCredential gac = GoogleAccountCredential
                .usingOAuth2(activity, scopes);
        // A saved preference wins; the string setting is used only when no preference has been
        // saved.
        final String accountName = Utils.getPreferences().getString(
                "GoogleDriveAccountName",
                Utils.getStringSetting("GoogleDriveAccountName"));
        // Ask the user to pick an account if none is stored yet
        if (accountName == null || "".equals(accountName)) {
            final Intent intent = gac.newChooseAccountIntent();
            activity.startActivityForResult(intent, 8000);
        }
    }
}
