/*
 * Shows the dialog's bookChoices in a spinner, reading size and items live from that list on each
 * call.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.widget.ArrayAdapter;

import com.obtevio.cadrebible.R;

class StringListAdapter extends ArrayAdapter {

	final ReadingPlanEditor dialog;
	
	protected StringListAdapter(ReadingPlanEditor dialog) {
		super(dialog.context, android.R.layout.simple_spinner_item);
		this.dialog = dialog;
        setDropDownViewResource(R.layout.spinner_text_item);
	}
	
	public String stringAt(int i) {
		// Position i is the same index in bookChoices, so the spinner order matches that list.
		return dialog.bookChoices.get(i);
	}

	@Override
	public int getCount() {
		return dialog.bookChoices.size();
	}

	@Override
	public Object getItem(int i) {
		return stringAt(i);
	}


}
