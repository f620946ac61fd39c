/*
 * Drops the checked passages from the toolbar panel's list once the user confirms the clear
 * dialog, then redraws the list.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

import java.util.ArrayList;

final class ClearCheckedConfirmListener implements DialogInterface.OnClickListener {

	private final ClearAllListener outer;

	ClearCheckedConfirmListener(final ClearAllListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		// keep only the unchecked items
		final ArrayList<SelectableItem> items = new ArrayList<SelectableItem>();
		// A new list is built rather than removing during the loop, then swapped into the panel's
		// items field. ItemAdapter reads that field on each call, so invalidateViews shows the
		// result. Example: A (checked), B, C (checked) leaves [B].
		for (final SelectableItem item : this.outer.owner.items) {
			if (!item.isChecked()) {
				items.add(item);
			}
		}
		this.outer.owner.items = items;
		this.outer.owner.list.invalidateViews();
	}
}
