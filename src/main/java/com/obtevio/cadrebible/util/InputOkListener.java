/*
 * Positive-button listener that reads the EditText when OK is pressed and hands its text to
 * onConfirm, skipping the call if no callback was given.
 */
package com.obtevio.cadrebible.util;

import android.content.DialogInterface;
import android.widget.EditText;

class InputOkListener implements DialogInterface.OnClickListener {

    private final InputDialogCallback callback;
    private final EditText textField;

    InputOkListener(InputDialogCallback callback, EditText textField) {
        this.callback = callback;
        this.textField = textField;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (callback != null) {
            callback.onConfirm(textField.getText().toString());
        }
    }
}
