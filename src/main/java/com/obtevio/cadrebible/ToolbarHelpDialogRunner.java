/*
 * Shows an info dialog with two buttons: the positive one only closes the dialog, and the negative
 * one's listener saves ShowToolbarHiddenHelp as false.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class ToolbarHelpDialogRunner implements Runnable {
    final MainActivity activity;

    ToolbarHelpDialogRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Uses the info icon rather than the alert icon of the error dialogs.
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(2131165504);
        builder.setMessage(2131165505);
        builder.setPositiveButton(2131165600, null);
        builder.setNegativeButton(2131165431,
                new ToolbarHelpDismissListener(this));
        builder.show();
    }
}
