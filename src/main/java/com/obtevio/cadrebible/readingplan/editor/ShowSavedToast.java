/*
 * Runs on the editor's handler to end a save by hiding the progress views and showing a long saved
 * toast.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.view.View;
import android.widget.Toast;

import com.obtevio.cadrebible.R;

class ShowSavedToast implements Runnable {
    final ReadingPlanEditor editor;

    /**
     * Basic constructor.
     *
     * @param editor
     *            the instance to which we are attached
     */
    ShowSavedToast(ReadingPlanEditor editor) {
        this.editor = editor;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // SaveClickListener reaches this through onCancel after a metadata-only update.
        editor.progressBar.setVisibility(View.INVISIBLE);
        editor.progressLayout.setVisibility(View.GONE);
        Toast.makeText(editor.context, R.string.rp_saved_toast, Toast.LENGTH_LONG).show();
    }
}
