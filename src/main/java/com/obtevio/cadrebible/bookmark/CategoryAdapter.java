/*
 * Supplies categories to a plain list or spinner, optionally led by an "Any" entry, with all text
 * drawn in black.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CategoryAdapter extends ArrayAdapter<Category> {
	
	protected CategoryAdapter(Context context, boolean includeAny) {
		super(context, android.R.layout.simple_list_item_1);
		// The placeholder is a bare Category, so its id stays 0, and because equals compares ids
		// only, it equals any stored category whose id is 0.
		if (includeAny) {
			Category any = new Category();
			any.setName("Category - Any");
			add(any);
		}
		Category[] categories = PersonalDataStore.getInstance().getAllCategories();
		for (Category category : categories) {
			add(category);
		}
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    // Both the closed view and the drop-down rows are forced to black text, whatever colour
	    // the stock layout gives them.
	    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
	    view.setTextColor(Color.BLACK);
	    return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextView view = (TextView) super.getView(position, convertView, parent);
	    view.setTextColor(Color.BLACK);
	    return view;
	}
}
