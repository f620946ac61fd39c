/*
 * Copies the chosen entry of bookChoices into readings, at the slot currently selected in
 * bookSpinner, so each reading keeps its own book choice.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.view.View;
import android.widget.AdapterView;

class ListUpdateListener implements AdapterView.OnItemSelectedListener {

	final ReadingPlanEditor dialog;
	
	ListUpdateListener(ReadingPlanEditor dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		dialog.readings.set(dialog.bookSpinner.getSelectedItemPosition(), dialog.bookChoices.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
