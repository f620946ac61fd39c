/*
 * Shows the one-column section list when a browser callback is present; without a callback the
 * press does nothing. Unlike the other mode listeners, it does not clear the grid's laid-out
 * children first.
 */
package com.obtevio.cadrebible.crossref;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class SectionModeListener implements View.OnClickListener {
	
	final ReferencePicker picker;

	SectionModeListener(ReferencePicker rp) { picker = rp; }
	
	@Override
	public void onClick(View v) {
		if(picker.browserCallback != null) {
			picker.level = PickerLevel.CHOOSE_SECTION;
			GridView g = (GridView) picker.pickerView.findViewById(R.id.gridView_ReferencePicker);
			g.setNumColumns(1);
			picker.refreshView();
		}
	}
}
