/*
 * Neutral-button listener that reads the EditText when the button is pressed and hands its text to
 * onNeutral, skipping the call if no callback was given.
 */
package com.obtevio.cadrebible.util;

import android.content.DialogInterface;
import android.widget.EditText;

class NeutralListener implements DialogInterface.OnClickListener {

    private final InputDialogCallback callback;
    private final EditText textField;

    NeutralListener(InputDialogCallback callback, EditText textField) {
        this.callback = callback;
        this.textField = textField;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (callback != null) {
            callback.onNeutral(textField.getText().toString());
        }
    }
}
