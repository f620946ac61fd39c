/*
 * Passes a close press to the callback's onChapterSelected with the picker's layout style, and
 * does nothing when no callback was supplied.
 */
package com.obtevio.cadrebible.crossref;

import android.view.View;

class CloseListener implements View.OnClickListener {
	
	final ReferencePicker picker;

	CloseListener(ReferencePicker rp) { picker = rp; }
	
	@Override
	public void onClick(View v) {
		if(picker.browserCallback != null) picker.browserCallback.onChapterSelected(picker.layoutStyle);
	}
}
