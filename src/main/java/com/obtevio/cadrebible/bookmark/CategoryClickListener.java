/*
 * Tapping a category's text passes the Category that CategoryRowAdapter stored in the view's tag
 * to the browser, if the panel has one.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class CategoryClickListener implements View.OnClickListener {
	
	final CategoryRowAdapter rowAdapter;
	
	CategoryClickListener(CategoryRowAdapter rowAdapter) {
		this.rowAdapter = rowAdapter;
	}
	@Override
	public void onClick(View v) {
		if (rowAdapter.panel.browser != null) {
			rowAdapter.panel.browser.onCategorySelected((Category)v.getTag());
		}
	}
}
