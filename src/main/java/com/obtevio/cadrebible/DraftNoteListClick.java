/*
 * Click handler that opens the activity's draft note list through showDraftNoteList.
 */
package com.obtevio.cadrebible;

import android.view.View;

class DraftNoteListClick implements View.OnClickListener {
	DraftNoteListClick(MainActivity activity_) {
		activity = activity_;
	}
	final MainActivity activity;
	@Override
	public void onClick(View view) {
		activity.showDraftNoteList();
	}
}
