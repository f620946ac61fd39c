/*
 * Posted by the menu listener when no TTS service is bound; shows the TTS start error as a long
 * toast.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class TtsUnboundToast implements Runnable {
	final MainMenuListener menuListener;
	
	TtsUnboundToast(MainMenuListener menuListener) {
		this.menuListener = menuListener;
	}
	
	@Override
	public void run() {
		Toast.makeText(menuListener.activity, R.string.tts_start_error, Toast.LENGTH_LONG).show();
	}
}
