/*
 * Runs after LoadHistoryThread has built a HistoryAdapter off the main thread. It installs the
 * adapter, redraws the list and swaps the progress bar for the list.
 */
package com.obtevio.cadrebible.browser;

import android.view.View;

class ApplyAdapterRunnable implements Runnable {
	final LoadHistoryThread thread;
	private final HistoryAdapter adapter;

	ApplyAdapterRunnable(LoadHistoryThread thread, HistoryAdapter adapter) {
		this.thread = thread;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		this.thread.owner.expandableList.setAdapter(adapter);
		this.thread.owner.expandableList.invalidateViews();
		this.thread.owner.progressBar.setVisibility(View.GONE);
		this.thread.owner.expandableList.setVisibility(View.VISIBLE);
	}
}
