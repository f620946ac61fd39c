/*
 * Forwards a press to the callback's onNavigate when a callback exists, leaving the picker's own
 * state alone.
 */
package com.obtevio.cadrebible.crossref;

import android.view.View;

class HistoryListener implements View.OnClickListener {
	
	final ReferencePicker picker;

	HistoryListener(ReferencePicker rp) { picker = rp; }
	
	@Override
	public void onClick(View v) {
		if(picker.browserCallback != null) picker.browserCallback.onNavigate();
	}
}
