/*
 * Reports a close by passing the picker's mode to the callback's onChapterSelected, and does
 * nothing when no callback is set.
 */
package com.obtevio.cadrebible.picker;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final ReferencePicker picker;

	CloseClickListener(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view) {
		if (picker.callback != null) {
			picker.callback.onChapterSelected(picker.mode);
		}
	}
}
