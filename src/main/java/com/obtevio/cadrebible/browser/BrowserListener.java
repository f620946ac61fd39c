/*
 * Callback told when a Tag is selected and when dismissed.
 */
package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.Tag;

public interface BrowserListener {
	public void onTagSelected(Tag tag);

	public void onDismiss();
}
