package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.ResultsPanel;

/**
 * Host that handles the action button, panel clicks, item clicks and link clicks of a results panel.
 */
public interface BrowserHost {
	public void onResultsAction();

	public void onResultsPanelClicked(ResultsPanel panel);

	public void onItemClicked(Object item, ResultsPanel panel);

	public void onResultTagClicked(Object item, ResultsPanel panel);
}
