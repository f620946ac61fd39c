/*
 * Calls activity.refreshView() when run, so the refresh can be posted wherever a Runnable is
 * accepted.
 */
package com.obtevio.cadrebible;

class MainRefreshRunnable implements Runnable {
	final MainActivity activity;
	
	MainRefreshRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.refreshView();
	}
}
