/*
 * Shows a yes/no confirmation dialog for one catalogue book; the positive button's listener queues
 * that book, and the negative button only closes the dialog.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class ConfirmDialogRunner implements Runnable {
    final MainActivity activity;
    private final com.obtevio.cadrebible.catalogue.Book verse;

    ConfirmDialogRunner(final MainActivity mainActivity,
                        final com.obtevio.cadrebible.catalogue.Book verse) {
        activity = mainActivity;
        this.verse = verse;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(2131165467);
        builder.setMessage(2131165468);
        // The listener gets this runner as its parent so it can reach the activity and its
        // handler.
        builder.setPositiveButton(2131165358, new ConfirmClickListener(this,
                verse));
        builder.setNegativeButton(2131165359, null);
        builder.show();
    }
}
