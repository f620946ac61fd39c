/*
 * Reads the main and split histories from preferences into MainActivity's static fields off the
 * calling thread.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.util.Log;

import com.obtevio.cadrebible.util.Utils;

class HistoryLoaderThread extends Thread {
	final MainActivity activity;
	
	HistoryLoaderThread(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			SharedPreferences prefs = Utils.getPreferences();
			// Missing keys fall back to the Utils setting of the same name.
			MainActivity.mainHistory = Utils.parseHistory(prefs.getString("MainHistory", Utils.getStringSetting("MainHistory")));
			MainActivity.splitHistory = Utils.parseHistory(prefs.getString("SplitHistory", Utils.getStringSetting("SplitHistory")));
		} catch (Exception e) {
			Log.e("MainActivity", "Error while loading history.", e);
		}
	}
}
