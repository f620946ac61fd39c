/*
 * Copies the selected row's text into the dialog's file field; it expects every row view to be a
 * TextView.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class TextSelectionListener implements AdapterView.OnItemSelectedListener {

	final ReadingPlanEditor dialog;
	
	TextSelectionListener(ReadingPlanEditor dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		dialog.file = ((TextView)view).getText().toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	
}
