/*
 * Shows a one-button alert dialog with the warning icon, using string resources for the title,
 * message and button text.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class AlertIconRunner implements Runnable {
    final MainActivity activity;

    AlertIconRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(2131165440);
        builder.setMessage(2131165439);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // A null listener means the button only closes the dialog.
        builder.setPositiveButton(2131165600, null);
        builder.show();
    }
}
