/*
 * On click, calls the attached listener's onNavigate; with no listener attached the click has no
 * effect.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.view.View;

class ReferenceCancelListener implements View.OnClickListener
{
	final ReferencePicker picker;
	ReferenceCancelListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		if (picker.listener != null) {
			picker.listener.onNavigate();
		}
	}
}
