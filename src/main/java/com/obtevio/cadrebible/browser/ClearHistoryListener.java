/*
 * Clear-history button handler that shows a confirmation dialog. Continue runs
 * ClearHistoryConfirmListener, which reaches the panel through this object's owner; Cancel only
 * dismisses.
 */
package com.obtevio.cadrebible.browser;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

class ClearHistoryListener implements View.OnClickListener {
	final HistoryPanel owner;

	ClearHistoryListener(HistoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(owner.context);
		alert.setTitle(R.string.dialogue_clear_viewing_history_title);
		alert.setMessage(R.string.dialogue_clear_viewing_history_message);
		alert.setPositiveButton(R.string.button_continue, new ClearHistoryConfirmListener(this));
		alert.setNegativeButton(R.string.button_cancel, null);
		alert.show();
	}
}
