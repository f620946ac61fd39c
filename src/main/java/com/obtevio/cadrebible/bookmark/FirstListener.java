/*
 * Opens a save-search dialog filled in from the results panel's current filters: item class,
 * category, note, include-hidden flag and search text. The Save button gets the dialog's own views
 * through SaveFilterClickListener, which reads their values only when pressed; Cancel just closes
 * the dialog.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtevio.cadrebible.R;

class FirstListener implements View.OnClickListener {
	final ResultsPanel panel;
	FirstListener(ResultsPanel p) {
		panel = p;
	}
	@Override
	public void onClick(View v) {
		LayoutInflater inf = (LayoutInflater) panel.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inf.inflate(R.layout.save_search_prompt, null);
		
		//Match the selected item class to the item class spinner
		Spinner itemClass = (Spinner) view.findViewById(R.id.saveSearch_itemClass);
		// Spinner positions follow the order Bookmark 0, MarginNote 1, Highlight 2, Underline 3;
		// any other class selects position 4.
		if (panel.itemClass.equals(Bookmark.class)) {
			itemClass.setSelection(0);
		} else if (panel.itemClass.equals(MarginNote.class)) {
			itemClass.setSelection(1);
		} else if (panel.itemClass.equals(Highlight.class)) {
			itemClass.setSelection(2);
		} else if (panel.itemClass.equals(Underline.class)) {
			itemClass.setSelection(3);
		} else {
			itemClass.setSelection(4);
		}
		
		//Populate and match the selected category spinner
		Spinner category = (Spinner) view.findViewById(R.id.saveSearch_selectCategory);
		CategoryAdapter catAdapter = new CategoryAdapter(panel.context, true);
		category.setAdapter(catAdapter);
		// With no filter set the spinner keeps its adapter's default position.
		if (panel.bookFilter != null) {
			category.setSelection(catAdapter.getPosition(panel.bookFilter));
		}
		
		//Populate and match the selected note spinner
		Spinner note = (Spinner) view.findViewById(R.id.saveSearch_selectNote);
		TagAdapter noteAdapter = new TagAdapter(panel.context, true);
		note.setAdapter(noteAdapter);
		// The note spinner works the same way: categoryFilter picks the entry in the tag adapter,
		// and a null filter leaves the default.
		if (panel.categoryFilter != null) {
			note.setSelection(noteAdapter.getPosition(panel.categoryFilter));
		}
		
		//Match the include-hidden checkbox
		CheckBox includeHidden = (CheckBox) view.findViewById(R.id.saveSearch_includeHidden);
		includeHidden.setChecked(panel.includeHidden);
		
		//If a search term was supplied, use it as the default name for the filter
		EditText filterName = (EditText) view.findViewById(R.id.saveSearch_filterName);
		// A null search text leaves the name field empty for the user to fill in.
		if (panel.searchText != null) {
			filterName.setText(panel.searchText);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(panel.context);
		builder.setIcon(R.drawable.enhanced_editor);
		builder.setTitle(R.string.title_save_search);
		builder.setView(view);
		builder.setPositiveButton(R.string.text_save,	new SaveFilterClickListener(this, itemClass, category, note, includeHidden, filterName));
		builder.setNegativeButton(R.string.text_cancel, null);
		builder.show();
	}
}
