/*
 * Takes the activity directly and follows the same steps as the delayed error runner: it refreshes
 * the controls, then shows an alert made of a resource string, a blank line and the exception
 * message.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class ErrorDialogRunner implements Runnable {
    final MainActivity activity;
    private final Exception error;

    ErrorDialogRunner(final MainActivity activity, final Exception error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.refreshControls();
        final String message = new StringBuilder(
                activity.getString(2131165787))
                .append("\n\n").append(error.getMessage()).toString();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(2131165786);
        builder.setMessage(message);
        builder.setPositiveButton(2131165600, null);
        // Must run on the UI thread, since it builds and shows a dialog.
        builder.show();
    }
}
