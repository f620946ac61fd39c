/*
 * Runs when Yes is pressed. It deletes each selected highlight from PersonalDataStore, or each
 * selected underline when no highlights are selected, and empties the list it used. It then
 * refreshes the highlight text and repopulates both the main and split panels.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;
import android.widget.TextView;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;

class ResetHighlightsConfirmListener implements DialogInterface.OnClickListener {
	ResetHighlightsConfirmListener(ResetHighlightsClick parent_) {
		parent = parent_;
	}
	final ResetHighlightsClick parent;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This test matches the prompt's test, so one confirmation deletes only one of the two
		// lists.
		if (parent.activity.selectedHighlights.size() > 0) {
  			for (Highlight br: parent.activity.selectedHighlights) {
  				PersonalDataStore.getInstance().deleteHighlight(br);
  			}
  			parent.activity.selectedHighlights.clear();
		} else {    	    				
  			for (Underline vr: parent.activity.selectedUnderlines) {
  				PersonalDataStore.getInstance().deleteUnderline(vr);
  			}
  			parent.activity.selectedUnderlines.clear();	
		}
		// The panels are redrawn only after the deletions finish, so they render without the
		// deleted marks.
		parent.activity.displayHighlightText(false);
		// Each panel is rebuilt from its book's current passage and its static passage list
		// converted to an array.
		parent.activity.populate(parent.activity.mainWebView, "Main", parent.activity.mainBook, parent.activity.mainBook.getCurrentPassage(), (TextView) parent.activity.findViewById(R.id.mainReference), MainActivity.mainPassages.toArray(new Passage[0]));
		parent.activity.populate(parent.activity.splitWebView, "Split", parent.activity.splitBook, parent.activity.splitBook.getCurrentPassage(), (TextView) parent.activity.findViewById(R.id.splitReference), MainActivity.splitPassages.toArray(new Passage[0]));
		return;
	}
}
