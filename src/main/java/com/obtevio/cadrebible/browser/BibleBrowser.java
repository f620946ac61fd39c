/*
 * Callback told when a bookmark Category is selected and when cleared.
 */
package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.Category;

public interface BibleBrowser {
	public void onCategorySelected(Category category);

	public void onClear();
}
