/*
 * Copies a row checkbox's new state onto the SelectableItem kept in its tag, which ItemAdapter
 * sets before each setChecked.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.CompoundButton;

final class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final ItemAdapter adapter;

	ItemCheckListener(ItemAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCheckedChanged(CompoundButton button,
			boolean isChecked) {
		((SelectableItem) button.getTag())
				.setChecked(isChecked);
	}
}
