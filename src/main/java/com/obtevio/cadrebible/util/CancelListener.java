/*
 * Negative-button listener for the input dialog that calls onCancel on the callback, when one was
 * given.
 */
package com.obtevio.cadrebible.util;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {

    private final InputDialogCallback callback;

    CancelListener(InputDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
