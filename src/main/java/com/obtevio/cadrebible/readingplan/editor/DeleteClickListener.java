/*
 * Asks the user to confirm deleting the plan being edited. Only the OK button leads to deletion,
 * which a ConfirmDeleteListener built from this listener carries out through its editor field.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

class DeleteClickListener implements View.OnClickListener {
    final ReadingPlanEditor editor;

    /**
     * Basic constructor.
     *
     * @param editor
     *            the instance to which we are attached
     */
    DeleteClickListener(ReadingPlanEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(editor.context);
        dialog.setTitle(R.string.rp_plan_delete_title);
        dialog.setMessage(R.string.rp_plan_delete_message);
        dialog.setIcon(R.drawable.ic_delete_dk);
        dialog.setPositiveButton(R.string.generic_ok, new ConfirmDeleteListener(this));
        // A null listener on the negative button just dismisses the dialog without deleting
        // anything.
        dialog.setNegativeButton(R.string.generic_cancel, null);
        dialog.show();
    }
}
