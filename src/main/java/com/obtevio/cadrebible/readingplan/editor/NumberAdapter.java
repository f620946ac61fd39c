/*
 * Offers the numbers 1 to count in a spinner, one-based: for count 3 the items are 1, 2, 3.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.widget.ArrayAdapter;

class NumberAdapter extends ArrayAdapter {

	final ReadingPlanEditor dialog;
	final int count;
	
	protected NumberAdapter(ReadingPlanEditor dialog, int count) {
		super(dialog.context, android.R.layout.simple_spinner_item);
		this.dialog = dialog;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.count = count;
	}
	
	/**
	 * Shifts a zero-based position to a one-based number, so position 0 gives 1.
	 */
	public Integer numberAt(int i) {
		return i + 1;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int i) {
		return numberAt(i);
	}


}
