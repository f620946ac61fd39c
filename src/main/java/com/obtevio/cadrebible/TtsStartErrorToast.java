/*
 * Shows the TTS start error as a long toast, reaching the activity through the menu listener that
 * posted it.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class TtsStartErrorToast implements Runnable {
	final MainMenuListener menuListener;
	
	TtsStartErrorToast(MainMenuListener menuListener) {
		this.menuListener = menuListener;
	}
	
	@Override
	public void run() {
		Toast.makeText(menuListener.activity, R.string.tts_start_error, Toast.LENGTH_LONG).show();
	}
}
