/*
 * Refreshes the activity's controls, then shows an alert with the warning icon whose message is a
 * string resource, a blank line and the exception's message.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

/**
 * Runner that displays an error dialog for an {@link ErrorHandlerRunner}.
 */
class ErrorDialogDelayedRunner implements Runnable {
    private final Exception error;
    final ErrorHandlerRunner parent;

    ErrorDialogDelayedRunner(final ErrorHandlerRunner errorRunner,
                             final Exception error) {
        parent = errorRunner;
        this.error = error;
    }

    @Override
    public void run() {
        parent.activity.refreshControls();
        // Generate dialog
        final String message = new StringBuilder(
                parent.activity.getString(2131165485))
                .append("\n\n").append(error.getMessage()).toString();
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(2131165484);
        builder.setMessage(message);
        // The button has no listener, so it only closes the dialog.
        builder.setPositiveButton(2131165600, null);
        builder.show();
    }
}
