/*
 * Wraps a Passage with a checked flag for one row of the toolbar panel's list. Items start
 * unchecked and display as the passage's own text.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.book.Passage;

class SelectableItem {

	final ToolbarPanel owner;
	private final Passage item;
	/**
	 * Written by ItemCheckListener and read by ItemAdapter and by the clear-checked flow.
	 */
	private boolean checked;

	protected SelectableItem(final ToolbarPanel owner, final Passage item) {
		this.owner = owner;
		this.item = item;
		this.checked = false;
	}

	protected Passage getItem() {
		return this.item;
	}

	protected void setChecked(final boolean checked) {
		this.checked = checked;
	}

	protected boolean isChecked() {
		return this.checked;
	}

	@Override
	public String toString() {
		return this.item.toString();
	}
}
