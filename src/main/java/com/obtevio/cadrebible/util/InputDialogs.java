/*
 * Shows a titled AlertDialog holding one single-line EditText, optionally prefilled. OK, Cancel
 * and an optional neutral button each get a listener for the same InputDialogCallback; OK and
 * neutral pass the field's current text, Cancel passes nothing. The shorter overloads pass null
 * for the text and the neutral label.
 */
package com.obtevio.cadrebible.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.obtevio.cadrebible.R;

public class InputDialogs {

    public static void showInputDialog(Context context,
                                       String title,
                                       InputDialogCallback callback) {
        showInputDialog(context, title, null, callback);
    }

    public static void showInputDialog(Context context,
                                       String title,
                                       String text,
                                       InputDialogCallback callback) {
        showInputDialog(context, title, text, null, callback);
    }

    /**
     * The neutral button is added only when a label is given; a null callback is accepted because
     * each listener checks for it before calling.
     */
    public static void showInputDialog (Context context,
                                        String title,
                                        String text,
                                        String neutralButtonText,
                                        InputDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        final EditText textField = new EditText(context);
        textField.setSingleLine();
        if (text != null) {
            textField.setText(text);
        }
        builder.setView(textField);
        builder.setPositiveButton(R.string.ok, new InputOkListener(callback, textField));
        builder.setNegativeButton(R.string.cancel, new CancelListener(callback));
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, new NeutralListener(callback, textField));
        }
        builder.show();
    }
}
