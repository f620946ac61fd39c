/*
 * Flips the search view's full mode on each click, sets the pressed button to full opacity when on
 * and about half when off, and reruns the search if results are showing.
 */
package com.obtevio.cadrebible.search;

import android.view.View;
import android.widget.ImageButton;

class ModeToggleListener implements View.OnClickListener {
	final SearchView searchView;
	
	ModeToggleListener(SearchView searchView) {
		this.searchView = searchView;
	}
	
	@Override
	public void onClick(View v) {
		this.searchView.fullMode = !this.searchView.fullMode;
		if (this.searchView.fullMode) {
			((ImageButton)v).setAlpha(0xFF);
		} else {
			((ImageButton)v).setAlpha(0x7F);
		}
		
		if (this.searchView.mode == ViewMode.MODE_RESULT) {
			this.searchView.search();
		}
	}
}
