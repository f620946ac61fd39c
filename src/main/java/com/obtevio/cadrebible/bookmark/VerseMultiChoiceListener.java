/*
 * Records each tick or untick in the verse dialog into the boolean array it shares with
 * InsertVersesListener, indexed by the item position passed as which.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

class VerseMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	
	private final boolean[] checked;
	final VerseSelectDialogRunnable dialog;
	
	VerseMultiChoiceListener(VerseSelectDialogRunnable d, boolean[] selected) {
		dialog = d;
		checked = selected;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
	}
}
