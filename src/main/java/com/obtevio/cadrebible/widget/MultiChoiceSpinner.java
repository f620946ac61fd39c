/*
 * A Spinner that shows the checked items, joined by commas, as its single adapter entry. setItems
 * must run before performClick or updateDisplayText, since items and checked start null.
 * performClick opens a multi-choice dialog over the same items and checked arrays, whose button
 * listeners get this spinner.
 */
package com.obtevio.cadrebible.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * A widget similar to the standard Spinner, but that supports multiple
 * selection. Clicking it causes a dialog to popup to select the items.
 * 
 */
public class MultiChoiceSpinner extends Spinner {
	private String[] items;
	boolean[] checked;
	CheckListener selectionListener;
	boolean hasSelection = true;

	public MultiChoiceSpinner(Context context, AttributeSet attrs,
			String prompt, int listLayout) {
		super(context, attrs, listLayout);
	}

	public MultiChoiceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiChoiceSpinner(Context context) {
		super(context);
	}

	/**
	 * For items A, B and C with only A and C checked, this shows "A, C"; with none checked it
	 * shows an empty string.
	 */
	final void updateDisplayText() {
		// Format the string to keep ", " between items and nothing on the end
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < this.checked.length; i++) {
			if (this.checked[i]) {
				s.append(this.items[i]);
				s.append(", ");
			}
		}
		if (s.length() > 2) {
			s.setLength(s.length() - 2);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
                android.R.layout.simple_spinner_item,
                new String[] { s.toString() } );
		this.setAdapter(adapter);

	}

	public void setItems(String[] items, boolean[] checked,
			CheckListener listener) {
		
		// Null items become a one-entry placeholder, and null checked becomes an all-false array
		// of matching length.
		if (items == null) {
			this.items = new String[] { "None" };
		} else {
			this.items = items;
		}
		
		if (checked == null) {
			this.checked = new boolean[this.items.length];
		} else {
			this.checked = checked;
		}
		
		// When every entry is checked, which includes an empty array, hasSelection becomes false.
		// That flag picks the neutral button's label, and this method never sets it back to true.
		boolean allChecked = true;
		for (int i = 0; (i < this.checked.length) && allChecked; i++) {
			allChecked = this.checked[i];
		}
		if (allChecked) {
			this.hasSelection = false;
		}
		
		this.selectionListener = listener;

		this.updateDisplayText();

	}

	/**
	 * Returns true without calling super, so the standard dropdown never opens.
	 */
	@Override
	public boolean performClick() {
		AlertDialog.Builder b = new AlertDialog.Builder(
				new ContextThemeWrapper(this.getContext(), android.R.style.Theme_Black));
		b.setTitle(this.getPrompt());
		b.setMultiChoiceItems(this.items, this.checked,
				new MultiChoiceItemListener(this));
		b.setNegativeButton(2131165603, new MultiChoiceOkListener(this));
		b.setPositiveButton(2131165602, new MultiChoiceApplyListener(this));
		b.setNeutralButton((this.hasSelection) ? 2131165605 : 2131165606,
				new MultiChoiceSelectAllListener(this));
		b.show();
		return true;
	}

}
