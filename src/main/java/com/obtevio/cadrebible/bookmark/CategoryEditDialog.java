package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;

/**
 * Edits an existing category or creates one when category is null. The listeners it builds read
 * and write its fields, so colour and category are shared state across the nested dialogs.
 */
public class CategoryEditDialog {
	final Context context;
	Category category;
	final CategoryDialogListener listener;
	int colour;
	/**
	 * Used to post the colour picker so it opens after the choice dialog has been dismissed.
	 */
	Handler handler = new Handler();
	
	/*
	 * Prepares a dialog to edit the fields of the
	 * specified category; the listener is called
	 * afterwards to allow for UI refresh
	 * 
	 */
	protected CategoryEditDialog(final Context context,
								 final Category category,
								 final CategoryDialogListener listener)
	{
		this.context = context;		 
		this.category = category;		
		this.listener = listener;
	}

	/*
	 * Prepares a dialog to edit a new category; 
	 * the listener is called afterwards to allow
	 * for UI refresh 
	 * 
	 */
	protected CategoryEditDialog(final Context context,
								 final CategoryDialogListener listener)
	{
		this(context, null, listener);
	}

	/*
	 * Shows the actual dialog
	 * 
	 */
	protected void showEditDialog() {
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.category_primary, null);
		
		EditText nameInput = (EditText)view.findViewById(R.id.category_name);
		nameInput.setText(category == null ? "" : category.getName());
		
		ImageButton colourButton = (ImageButton)view.findViewById(R.id.category_colour);
		
		// A new category starts at 0, which is Color.TRANSPARENT, the same value the "no colour"
		// choice stores.
		colour = category != null ? category.getColour() : 0;				
		colourButton.setColorFilter(colour);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The title depends on whether category is null; neutral Delete is offered only when a
		// category is being edited.
		builder.setTitle(category == null ? R.string.category_newcategory : R.string.category_editcategory);	
		builder.setView(view);
		
		builder.setPositiveButton(R.string.ok, new CategorySaveClickListener(this, nameInput));
		
		builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
		
		//If editing an existing category, let it be deleted
		if (category != null) {
			builder.setNeutralButton(R.string.category_delete, new CategoryDeleteClickListener(this));				
		}
		
		//Allow the colour button to show a further UI
		colourButton.setOnClickListener(new ColourButtonClickListener(this, colourButton));
		
		builder.show();
	}	
}
