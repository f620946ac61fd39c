package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.Bookmark;

/**
 * Shows a given array of bookmarks and can refresh its display.
 */
public interface PanelContent {
	public void setBookmarks(final Bookmark[] bookmarks);

	public void refresh();
}
