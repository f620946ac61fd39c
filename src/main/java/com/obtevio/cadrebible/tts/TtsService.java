/*
 * An Android service that wraps the factory's text-to-speech provider for bound clients. onStart
 * gets the provider from TtsProviderFactory.getInstance(), initializes it with the application
 * context and this service as the completion listener, and then marks the service ready.
 * Completion events are relayed to whichever listener a client has set, and clients reach the
 * service object through LocalBinder.
 */
package com.obtevio.cadrebible.tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

/**
 * Service for Text-to-Speech (TTS) API.
 */
public class TtsService extends Service implements
		TextToSpeech.OnUtteranceCompletedListener {

	
    // Binder given to clients
    private final IBinder binder = new LocalBinder(this);
    private TtsProviderFactory provider = null;
    private TextToSpeech.OnUtteranceCompletedListener listener = null;
    /**
     * Set only in onStart; until then speak() drops messages instead of queueing them.
     */
    private boolean ready = false;
    
    
    public void setUtteranceListener(TextToSpeech.OnUtteranceCompletedListener listener) {
    	this.listener = listener;
    }
			
	public void speak(String msg) {
		if (provider != null) {
			if (ready) {
				provider.speak(msg);
			}
		}
	}
		

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }  

    @Override
    public void onStart(Intent intent, int startId) {
		Context context = getApplicationContext();
		provider = TtsProviderFactory.getInstance();
		if (provider != null) {
			provider.initialize(context, this);
		}
		this.ready = true;
	} 	
    
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		if (this.listener != null) {
			this.listener.onUtteranceCompleted(utteranceId);
		}
	}

	/**
	 * Class used for the client Binder.
	 *     
	 */
	public static class LocalBinder extends Binder {
		final TtsService service;
	
		public LocalBinder( TtsService service ) {
	        this.service = service;

		}
	
	    public TtsService getService() {
	        // Return the service so clients can call public methods
	        return service;
	    }

	}
}
