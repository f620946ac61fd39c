package com.obtevio.cadrebible.readingplan.editor;

import android.content.DialogInterface;

class RetrySaveListener implements DialogInterface.OnClickListener {
    final ShowErrorDialog errorDialog;

    /**
     * Basic constructor.
     *
     * @param errorDialog
     *            the instance to which we are attached
     */
    RetrySaveListener(ShowErrorDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Passes the current original, which may be null, to the callback; there is no null check
        // on the callback here.
        errorDialog.editor.callback.onModuleChanged(errorDialog.editor.original);
    }
}
