/*
 * Asks for confirmation to delete the selected highlights, or the selected underlines when no
 * highlight is selected; ResetHighlightsConfirmListener does the deleting.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.view.View;

class ResetHighlightsClick implements View.OnClickListener {
	ResetHighlightsClick(MainActivity activity_) {
		activity = activity_;
	}
	final MainActivity activity;
	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (activity.selectedHighlights.size() > 0) {
  			builder.setTitle(R.string.delete_highlights);
  			builder.setMessage(R.string.delete_highlights_prompt);
		} else {
  			builder.setTitle(R.string.delete_underlines);
  			builder.setMessage(R.string.delete_underlines_prompt);
		}
		builder.setPositiveButton(R.string.yes, new ResetHighlightsConfirmListener(this));
		builder.setNegativeButton(R.string.no, null);
		builder.show();
		// show() does not wait for an answer, so the selection is cleared before the user
		// responds.
		activity.clearSelection();
	}
}
