/*
 * Calls MainActivity.loadBook with the given activity and book name on a separate thread once
 * start() is called.
 */
package com.obtevio.cadrebible;

class BackgroundLoadThread extends Thread {
	final MainActivity activity;
	private final String bookName;
	
	BackgroundLoadThread(MainActivity activity, String bookName) {
		this.activity = activity;
		this.bookName = bookName;
	}
	
	@Override
	public void run() {
		MainActivity.loadBook(activity, bookName);
	}
}
