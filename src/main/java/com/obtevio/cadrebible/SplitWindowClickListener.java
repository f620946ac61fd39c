/*
 * Turns on the split window when the dialog button is pressed: it saves SplitShowWindow as true,
 * then posts a runner that reloads the views.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

class SplitWindowClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    SplitWindowClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final SharedPreferences.Editor editor = Utils.getPreferences().edit();
        editor.putBoolean("SplitShowWindow", true);
        editor.commit();
        // Posted after the commit, so the reload runs with the setting already saved.
        activity.handler.post(new SplitWindowRunner(this));
    }
}
