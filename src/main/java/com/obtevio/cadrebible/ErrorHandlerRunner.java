package com.obtevio.cadrebible;

/**
 * Refreshes the controls, then posts the error dialog as a separate message.
 */
class ErrorHandlerRunner implements Runnable {
    final MainActivity activity;
    private final Exception error;

    ErrorHandlerRunner(final MainActivity activity, final Exception error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.refreshControls();
        // Show the error dialog on a later pass of the message queue
        activity.handler.post(new ErrorDialogDelayedRunner(this,
                error));
    }
}
