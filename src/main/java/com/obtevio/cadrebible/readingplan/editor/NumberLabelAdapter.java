/*
 * Labels the dialog's readings "1" to "n", where n is read from readings on each call.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.widget.ArrayAdapter;

class NumberLabelAdapter extends ArrayAdapter {

	final ReadingPlanEditor dialog;
	
	protected NumberLabelAdapter(ReadingPlanEditor dialog) {
		super(dialog.context, android.R.layout.simple_spinner_item);
		this.dialog = dialog;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	public String labelAt(int i) {
		return "" + (i + 1);
	}

	@Override
	public int getCount() {
		// Because the size is read live, the count follows readings as entries are added or
		// removed.
		return dialog.readings.size();
	}

	@Override
	public Object getItem(int i) {
		return labelAt(i);
	}


}
