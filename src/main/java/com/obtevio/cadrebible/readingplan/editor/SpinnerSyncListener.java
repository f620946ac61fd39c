/*
 * Keeps the book spinner in step with the reading spinner: picking a reading moves the given
 * spinner to that reading's entry in bookChoices, or passes -1 when no entry matches.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class SpinnerSyncListener implements AdapterView.OnItemSelectedListener {

	final ReadingPlanEditor dialog;
	private final Spinner spinner;
	
	SpinnerSyncListener(ReadingPlanEditor dialog, Spinner spinner) {
		this.dialog = dialog;
		this.spinner = spinner;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String reading = dialog.readings.get(position);
		spinner.setSelection(dialog.bookChoices.indexOf(reading));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
