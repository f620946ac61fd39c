package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.BookmarkItem;

/**
 * Shows a given array of bookmarks and can refresh its display.
 */
public interface PanelContent {
	public void setBookmarks(final BookmarkItem[] bookmarks);

	public void refresh();
}
