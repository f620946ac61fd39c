package com.obtevio.cadrebible;

/**
 * Starts the Twitter status task from a separate thread with the given text.
 */
class TaskStartThread extends Thread {
	final MainActivity activity;
	private final String text;
	
	TaskStartThread(MainActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public void run() {
		// The task reads its params as a String[].
		new TwitterStatusTask(activity).execute(new String[] {text});
	}
}
