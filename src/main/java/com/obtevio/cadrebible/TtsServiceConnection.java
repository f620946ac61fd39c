/*
 * Keeps MainActivity's static ttsService in step with the binding: it is set from the local binder
 * on connect and cleared on disconnect, and the main menu checks it before starting TTS.
 */
package com.obtevio.cadrebible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obtevio.cadrebible.tts.TtsService;

class TtsServiceConnection implements ServiceConnection {
	final MainActivity activity;
	
	TtsServiceConnection(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		TtsService.LocalBinder binder = (TtsService.LocalBinder) service;
		MainActivity.ttsService = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		MainActivity.ttsService = null;
	}
}
