package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.Tag2;

/**
 * Notified when a tag is chosen or when the browser is dismissed.
 */
public interface BrowserListener {
	public void onTagSelected(Tag2 tag);

	public void onDismiss();
}
