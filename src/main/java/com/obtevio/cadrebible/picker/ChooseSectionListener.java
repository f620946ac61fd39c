/*
 * Switches the picker to its section list, shown in one column, and redraws it; clicks are ignored
 * while the picker has no callback.
 */
package com.obtevio.cadrebible.picker;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseSectionListener implements View.OnClickListener
{
	final ReferencePicker picker;

	ChooseSectionListener(ReferencePicker referencePicker)
	{
		this.picker = referencePicker;
	}

	@Override
	public void onClick(View view)
	{
		if (picker.callback != null)
		{
			picker.stage = PickerStage.CHOOSE_SECTION;
			GridView grid = (GridView) picker.rootView
					.findViewById(R.id.gridview);
			int i = 1;
			grid.setNumColumns(i);
			picker.refreshView();
		}
	}
}
