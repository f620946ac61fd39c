package com.obtevio.cadrebible.tts;

import android.os.Binder;

/**
 * Class used for the client Binder.
 *     
 */
public class TtsService$LocalBinder extends Binder {
	/**
	 * Holds the service directly, so clients bound in the same process can call its public
	 * methods.
	 */
	final TtsService service;
	
	public TtsService$LocalBinder( TtsService service ) {
        this.service = service;

	}
	
    public TtsService getService() {
        // Return the service so clients can call public methods
        return service;
    }

}
