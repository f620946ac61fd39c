/*
 * Receives the outcome of an input dialog: confirmed text, cancel, or neutral-button text.
 */
package com.obtevio.cadrebible.util;

public interface InputDialogCallback {

    void onConfirm(String text);
    void onCancel();
    void onNeutral(String text);
}
