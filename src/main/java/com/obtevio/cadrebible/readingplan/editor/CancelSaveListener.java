/*
 * Handles the cancel button of the save-error dialog by telling the editor's listener that the
 * module changed, passing null instead of a plan.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.content.DialogInterface;

class CancelSaveListener implements DialogInterface.OnClickListener {
    final ShowErrorDialog errorDialog;

    /**
     * Basic constructor.
     *
     * @param errorDialog
     *            the instance to which we are attached
     */
    CancelSaveListener(ShowErrorDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The callback field can be null, so it is checked before use.
        if (errorDialog.editor.callback != null) {
            errorDialog.editor.callback.onModuleChanged(null);
        }
    }
}
