package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.Bookmark;

/**
 * Told when the given bookmarks have changed, and when the panel closes.
 */
public interface PanelContent {
	public void onEntriesChanged(final Bookmark[] bookmarks);

	public void onClose();
}
