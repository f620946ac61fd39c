/*
 * Saves the form when the toolbar save button is pressed, and an empty title only shows an error
 * dialog. For an existing plan, it first works out whether the duration, unit, reading count or
 * readings differ from the stored definition. If any differ, or the plan is new, the form is
 * swapped for the progress view and a SaveThread regenerates the plan. Otherwise only the Title
 * and File rows of the plan's Definition table are rewritten, and the saved toast is shown through
 * onCancel.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.plan.chronology.SpecifiedOrder;
import com.obtevio.cadrebible.plan.chronology.StandardOrder;

class SaveClickListener implements View.OnClickListener {
    final ReadingPlanEditor editor;

    SaveClickListener(ReadingPlanEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View view) {
        if (!"".equals(editor.titleField.getText().toString())) {
            // An existing plan is regenerated only when its duration or readings changed;
            // otherwise only the metadata stored in the plan is updated.
            if (editor.original != null && !editor.modified) {
                // Each check runs only while no difference has been found, and once modified is
                // true it is not reset here, so later saves also regenerate. Duration is compared
                // as the spinner position plus one against the stored number.
                editor.modified = editor.durationSpinner.getSelectedItemPosition() + 1 != Integer
                    .parseInt(editor.original.normalizeName("ReadingPlanDuration"));
                if (!editor.modified) {
                    // Compares the wanted reading count with the current list size, before
                    // trimReadings changes it.
                    editor.modified = editor.readingSpinner.getSelectedItemPosition() + 1 != editor.readings
                        .size();
                }
                if (!editor.modified) {
                    editor.modified = editor.durationUnit != Integer.parseInt(editor.original
                        .normalizeName("ReadingPlanDurationUnit"));
                }
                if (!editor.modified) {
                    String[] _nr = editor.readings.toArray(new String[0]);
                    String[] _or = editor.original.normalizeName("ReadingPlanReadings").split(",");
                    editor.modified = _nr.length != _or.length;
                    if (!editor.modified) {
                        // Readings are compared in order as strings, and the loop stops at the
                        // first mismatch.
                        for (int k = 0; k < _nr.length && !editor.modified; ++k) {
                            editor.modified = !_nr[k].equals(_or[k]);
                        }
                    }
                }
            }
            // Trimming after the checks makes the readings handed to the save thread match the
            // spinner.
            editor.trimReadings();
            StandardOrder orderer = editor.file.equals((new StandardOrder().getName())) ?
                            new StandardOrder() : new SpecifiedOrder(editor.file);
            if (editor.modified) {
                editor.formLayout.setVisibility(View.GONE);
                editor.progressLayout.setVisibility(View.VISIBLE);
                editor.progressBar.setVisibility(View.VISIBLE);
                SaveThread thread = new SaveThread(this, orderer);
                thread.start();
            }else {
                SQLiteDatabase db = editor.original.getDatabase();
                db.execSQL(String.format("UPDATE Definition SET Value= '%s' WHERE Property = 'Title'", editor.titleField
                    .getText().toString().replaceAll("[']", "''")));
                db.execSQL(String.format("UPDATE Definition SET Value = '%s' WHERE Property = 'File'", editor.selectedVersion
                    .getId().replaceAll("[']", "''")));
                // onCancel posts ShowSavedToast, which hides the progress views and shows the
                // saved message.
                editor.onCancel();
            }
        }else {
            // A plan needs a title before it can be saved.
            AlertDialog.Builder dialog = new AlertDialog.Builder(editor.context);
            dialog.setTitle(R.string.rp_plan_error_title);
            dialog.setMessage(R.string.rp_plan_error_message);
            dialog.setPositiveButton(R.string.button_ok, null);
            dialog.show();
        }
    }
}
