/*
 * Switches the picker to section selection in a single column, but only when a chapter listener is
 * attached; otherwise the click does nothing.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseSectionListener implements View.OnClickListener
{
	final ReferencePicker picker;
	ChooseSectionListener(ReferencePicker picker) { this.picker = picker; }
	public void onClick(View view)
	{
		if (picker.listener != null) {
			picker.mode = PickerLevel.CHOOSE_SECTION;
			((GridView) picker.root.findViewById(R.id.id_reference_grid)).setNumColumns(1);
			picker.refresh();
		}
	}
}
