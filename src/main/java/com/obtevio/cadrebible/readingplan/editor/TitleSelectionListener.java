/*
 * When a title is picked, looks up the catalogue book with that title, stores it as
 * selectedVersion, and only then calls loadBooks, which therefore sees the new choice.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtevio.cadrebible.catalogue.BookCatalogue;

class TitleSelectionListener implements AdapterView.OnItemSelectedListener {

	final ReadingPlanEditor dialog;
	
	TitleSelectionListener(ReadingPlanEditor dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		dialog.selectedVersion = BookCatalogue.getInstance().findBook("title", ((TextView)view).getText().toString());  
		dialog.loadBooks();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	
}
