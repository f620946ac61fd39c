/*
 * Opens a single-choice colour list for the category edit dialog, with the first entry checked. A
 * pick goes to ColourChoiceListener, where index 0 opens the picker, 1 clears the colour and later
 * indexes take accent colours. Cancel just closes the list.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.ColourSpinnerAdapter;

class ColourButtonClickListener implements View.OnClickListener {
	final CategoryEditDialog dialog;
	private final ImageButton colourButton;
	
	ColourButtonClickListener(CategoryEditDialog dialog, ImageButton colourButton) {
		this.dialog = dialog;
		this.colourButton = colourButton;
	}
	
	@Override
	public void onClick(View v) {
		//Show a list of colour options, including one
		//which invokes a colour picker
		AlertDialog.Builder builder = new AlertDialog.Builder(dialog.context);
		builder.setTitle(R.string.category_setcolour);
		builder.setSingleChoiceItems(new ColourSpinnerAdapter(dialog.context), 0, new ColourChoiceListener(this, colourButton));
		builder.setNegativeButton(R.string.cancel, null);
		
		builder.show();
	}
}
