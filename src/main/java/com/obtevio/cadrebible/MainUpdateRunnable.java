/*
 * Calls activity.updateView() when run, letting the update be posted as a Runnable.
 */
package com.obtevio.cadrebible;

class MainUpdateRunnable implements Runnable {
	final MainActivity activity;
	
	MainUpdateRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.updateView();
	}
}
