/*
 * Handles a pick in the bookmark editor's category list. It stores the chosen Category on the
 * editor and may ask whether to make it the default. The editor's modified flag and the
 * AskDefaultBookmarkCategory preference decide whether the question appears. Its yes and disable
 * buttons go to SaveDefaultBookmarkCategoryListener and DisableAskBookmarkCategoryListener, which
 * read the category back through panel.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class BookmarkCategorySelectListener implements AdapterView.OnItemSelectedListener {
	/**
	 * Shared editor state: this listener writes category and clears modified, and the child
	 * listeners read category through it.
	 */
	final BookmarkEditor panel;
	
	BookmarkCategorySelectListener(BookmarkEditor panel) {
		this.panel = panel;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {	
		// The adapter is assumed to hold Category objects; any other item type fails this cast.
		this.panel.category = (Category)((Adapter)parent.getAdapter()).getItem(position);
		
		// Offer to store the chosen category as the default, unless the user disabled the question
		if (!this.panel.modified && Utils.getPreferences().getBoolean("AskDefaultBookmarkCategory", Utils.getBooleanSetting("AskDefaultBookmarkCategory"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.panel.context);
			builder.setTitle(R.string.category_default_title);
			builder.setMessage(R.string.category_default_message);
			builder.setPositiveButton(R.string.yes, new SaveDefaultBookmarkCategoryListener(this));
			builder.setNeutralButton(R.string.disable, new DisableAskBookmarkCategoryListener(this));
			// No stores nothing and just closes the dialog.
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
		
		// The flag is cleared on every selection, so only the selection right after it was set is
		// exempt from the prompt.
		this.panel.modified = false;
	}
	
	/**
	 * Left empty, so the editor keeps the category it had before.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
