/*
 * Shows a single-choice dialog of colour options from ColourSpinnerAdapter, and
 * ColourChoiceListener handles the chosen row.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.util.ColourSpinnerAdapter;

class ColourPickerClick implements View.OnClickListener {
	ColourPickerClick(MainActivity activity_) {
		activity = activity_;
	}
	final MainActivity activity;
	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
  		builder.setTitle(R.string.strongs_title_colour);
		ColourSpinnerAdapter listModel = new ColourSpinnerAdapter(activity);
  		// Row 0 starts checked, and the listener reaches the activity through this object's field.
  		builder.setSingleChoiceItems(listModel, 0, new ColourChoiceListener(this));
  		// A null listener means No only closes the dialog.
  		builder.setNegativeButton(R.string.no, null);
  		builder.show();
	}
}
