/*
 * On click, opens a text input dialog labelled with the name string, handing it a new
 * CreateItemListener that wraps this listener and so reaches the same editor.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.InputDialogs;

class ConfirmActionListener implements View.OnClickListener {
	final BookmarkEditor panel;
	
	ConfirmActionListener(BookmarkEditor panel) {
		this.panel = panel;
	}
	
	@Override
	public void onClick(View v) {
		String message = this.panel.context.getString(R.string.name);
		InputDialogs.showInputDialog(this.panel.context, message, new CreateItemListener(this));
	}
}
