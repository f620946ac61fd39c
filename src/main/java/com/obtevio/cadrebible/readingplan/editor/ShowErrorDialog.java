/*
 * Posted through the editor's handler after a failed save: it hides the progress views and asks
 * the user whether to retry or cancel.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

class ShowErrorDialog implements Runnable {
    final ReadingPlanEditor editor;

    /**
     * Basic constructor.
     *
     * @param editor
     *            the instance to which we are attached
     */
    ShowErrorDialog(ReadingPlanEditor editor) {
        this.editor = editor;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        editor.progressBar.setVisibility(View.INVISIBLE);
        editor.progressLayout.setVisibility(View.GONE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(editor.context);
        dialog.setTitle(R.string.rp_save_error_title);
        dialog.setMessage(R.string.rp_save_error_message);
        // OK hands editor.original to the callback through RetrySaveListener, while cancel sends
        // null through CancelSaveListener.
        dialog.setPositiveButton(R.string.generic_ok, new RetrySaveListener(this));
        dialog.setNegativeButton(R.string.generic_cancel, new CancelSaveListener(this));
        dialog.show();
    }
}
