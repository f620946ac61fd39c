/*
 * Opens the legacy settings screen below Honeycomb and SettingsActivity otherwise, waiting for a
 * result.
 */
package com.obtevio.cadrebible;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.obtevio.cadrebible.settings.LegacySettingsActivity;
import com.obtevio.cadrebible.settings.SettingsActivity;

class SettingsClickListener implements View.OnClickListener {
    final MainActivity activity;

    SettingsClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        Intent intent = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? new Intent(activity, LegacySettingsActivity.class) : new Intent(activity, SettingsActivity.class);
        // Request code 100 comes back to the activity's onActivityResult to identify this launch.
        activity.startActivityForResult(intent, 100);
    }
}
