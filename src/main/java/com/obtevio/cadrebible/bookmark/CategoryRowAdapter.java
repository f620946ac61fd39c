/*
 * Renders each category as a row whose text is tinted with the category's colour and whose edit
 * button opens the edit dialog. Both views carry the Category as their tag, which is how
 * CategoryClickListener and EditCategoryClickListener learn which row was tapped.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.R;

class CategoryRowAdapter extends ArrayAdapter<Category> {
	final CategoryPanel panel;
	
	public CategoryRowAdapter(CategoryPanel panel) {
		super(panel.context, android.R.layout.simple_list_item_1);
		this.panel = panel;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		TextView categoryText;
		ImageButton editCategory;
		
		// Listeners are attached only when a row is inflated; they read the tag at click time, so
		// recycled rows stay correct once the tag is reset below.
		if (convertView == null || !(convertView instanceof LinearLayout)) {
			LayoutInflater factory = (LayoutInflater)panel.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (LinearLayout)factory.inflate(R.layout.categorysinglepanel, null);
			
			categoryText = (TextView)row.findViewById(R.id.category_item);
			categoryText.setTextColor(panel.textColour);
			categoryText.setOnClickListener(new CategoryClickListener(this));
			
			editCategory = (ImageButton)row.findViewById(R.id.category_edit);
			editCategory.setImageDrawable(panel.icon);
			editCategory.setOnClickListener(new EditCategoryClickListener(this));
		} else {
			row = (LinearLayout)convertView;
			categoryText = (TextView)row.findViewById(R.id.category_item);
			// Clears the previous row's background before the new colour is applied.
			categoryText.setBackgroundColor(Color.TRANSPARENT);
			editCategory = (ImageButton)row.findViewById(R.id.category_edit);
		}
		
		//The text colour is whatever is most readable on
		//the background colour of the category. If the 
		//category has no colour, fall back to the theme's
		//background colour
		float[] hsv = new float[3];			
		Color.colorToHSV(getItem(position).getColour(), hsv);
		// A category with a colour gets white or black text by that colour's brightness;
		// Color.TRANSPARENT (0) means no colour, so the theme background decides instead.
		if (getItem(position).getColour() != Color.TRANSPARENT) {
			if (hsv[2] < 0.5f) {
				categoryText.setTextColor(Color.WHITE);
			} else {
				categoryText.setTextColor(Color.BLACK);
			}
		} else {
			//Use the theme's background colour
			Color.colorToHSV(panel.backgroundColour, hsv);
			if (hsv[2] < 0.5f) {
				categoryText.setTextColor(Color.WHITE);
			} else {
				categoryText.setTextColor(Color.BLACK);
			}
		}
		
		categoryText.setTag(getItem(position));
		categoryText.setText(getItem(position).getName());
		if (getItem(position).getColour() == Color.TRANSPARENT) {
			categoryText.setBackgroundColor(getItem(position).getColour());
		} else {
			// Subtracting 0x1000000 lowers the top (alpha) byte by one, e.g. 0xFF336699 becomes
			// 0xFE336699.
			categoryText.setBackgroundColor(getItem(position).getColour() - 0x1000000);
		}
        editCategory.setTag(getItem(position));
				
		return row;
	}
}
