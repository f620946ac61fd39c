/*
 * Forwards a tap to the callback's onNavigate, and does nothing when the picker has no callback.
 */
package com.obtevio.cadrebible.picker;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
	final ReferencePicker picker;

	HomeClickListener(ReferencePicker referencePicker) {
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view) {
		if (picker.callback != null) {
			picker.callback.onNavigate();
		}
	}
}
