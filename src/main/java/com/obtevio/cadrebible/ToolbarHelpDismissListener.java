/*
 * Stores ShowToolbarHiddenHelp as false in shared preferences when its dialog button is pressed;
 * commit writes the change synchronously before onClick returns.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

class ToolbarHelpDismissListener implements DialogInterface.OnClickListener {
    final ToolbarHelpDialogRunner parent;

    ToolbarHelpDismissListener(
            final ToolbarHelpDialogRunner toolbarHelpDialogRunner) {
        parent = toolbarHelpDialogRunner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final SharedPreferences.Editor editor = Utils.getPreferences().edit();
        // It only ever sets false; nothing here turns the help back on.
        editor.putBoolean("ShowToolbarHiddenHelp", false);
        editor.commit();
    }
}
