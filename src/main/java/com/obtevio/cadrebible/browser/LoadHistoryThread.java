package com.obtevio.cadrebible.browser;

class LoadHistoryThread extends Thread {
	final HistoryPanel owner;

	LoadHistoryThread(HistoryPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Builds the adapter here, which reads and parses the history preferences off the main
		// thread.
		HistoryAdapter historyAdapter = new HistoryAdapter(owner);
		// The adapter is applied to the list on the main thread
		owner.handler.post(new ApplyAdapterRunnable(this, historyAdapter));
	}
}
