/*
 * On click, hands the picker's translation number to the attached listener's onChapterSelected,
 * and does nothing when no listener is attached.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.view.View;

class PickerCloseListener implements View.OnClickListener
{
	final ReferencePicker picker;
	PickerCloseListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		if (picker.listener != null) {
			picker.listener.onChapterSelected(picker.translation);
		}
	}
}
