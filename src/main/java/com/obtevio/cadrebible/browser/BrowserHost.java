package com.obtevio.cadrebible.browser;

/**
 * Host that opens an item normally or in the split view, and can refresh.
 */
public interface BrowserHost {
	public void setItemActionListener(ItemActionListener listener);

	public void openItem(Object item, Object parent);

	public void openItemInSplit(Object item, Object parent);

	public void refresh();
}
