package com.obtevio.cadrebible.tts;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

/**
 * Base class for implementations of text-to-speech API.
 *
 * During application startup, the static {@link #getInstance()} call should be
 * made to create an instance of this abstract class, in version-specific form.
 * 
 */
public abstract class TtsProviderFactory {

	private static TtsProviderFactory instance;
	
	/**
	 * Create an instance of the class in version-specific form.
	 * @return The instance, if successful, or null if not.
	 */
	public static TtsProviderFactory getInstance() {
		int vers = Build.VERSION.SDK_INT;
		
		// The instance is created once and cached; later calls return the same object whatever the
		// SDK level.
		if (instance == null) {
			// Below SDK level 4 nothing is created and null is returned, so callers must check for
			// null.
			if (vers >= Build.VERSION_CODES.DONUT) {
				String pkgName = TtsProviderFactory.class.getPackage().getName();
				try {
					// The implementation is loaded by name from this package, so renaming
					// TtsProviderImpl breaks creation at runtime with an IllegalStateException.
					Class<? extends TtsProviderFactory> c = Class.forName(pkgName + "." + "TtsProviderImpl")
							.asSubclass(TtsProviderFactory.class);
					instance = c.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Initialize TTS engine.
	 * @param context A context. 
	 * @param listener A listener for events. 
	 */
	public abstract void initialize(Context context, TextToSpeech.OnUtteranceCompletedListener listener);
	
	/**
	 * Speak the given text using the TTS engine.
	 * 
	 * OK to call this if the TTS engine isn't initialized yet; it will queue up items
	 * until init completes
	 * 
	 * @param text The text. 
	 */
	public abstract void speak(String text);
		
}
