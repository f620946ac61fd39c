package com.obtevio.cadrebible.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An implementation of text-to-speech.
 * 
 */
public class TtsProviderImpl extends TtsProviderFactory implements TextToSpeech.OnInitListener {
	
	private TextToSpeech tts = null;
	private TextToSpeech.OnUtteranceCompletedListener listener = null;
	private boolean ready = false;
	ArrayList<String> pendingQueue;
	

	@Override
	public void initialize(Context context, TextToSpeech.OnUtteranceCompletedListener l) {
		// Only the first call takes effect; later calls keep the first listener and engine.
		if (tts == null) {
			this.listener = l;
			try {
				tts = new TextToSpeech(context, this);
				// The listener is set in onInit()
			} catch (Exception e) {
				Log.e("TtsProviderImpl", "Error instantiating TTS", e);
			}	
			// The queue is created even when engine construction fails, so speak() can still queue
			// without a null pointer.
			pendingQueue = new ArrayList<String>();
		}		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void speak(String text) {
		// Text that arrives while the engine is not ready is queued rather than spoken; once
		// ready, text is added to the engine's own queue behind anything still speaking.
		if (ready) {
		
			// Speed and pitch are stored as percentages, so 150 becomes a rate of 1.5 and 100 is
			// normal.
			int speed = Utils.getPreferences().getInt("TtsSpeed", Utils.getIntSetting("TtsSpeed"));
			int pitch = Utils.getPreferences().getInt("TtsPitch", Utils.getIntSetting("TtsPitch"));
			tts.setSpeechRate(speed / 100f);
			tts.setPitch(pitch / 100f);
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
			// QUEUE_ADD keeps anything the engine still has queued, and every utterance shares
			// the same id.
			tts.speak(text, TextToSpeech.QUEUE_ADD, map);

		} else {
			pendingQueue.add(text);
		}
		
	}

	@Override
	public void onInit(int status) {
		
		if (status == TextToSpeech.SUCCESS) {
			if (listener != null) {
				tts.setOnUtteranceCompletedListener(listener);
			}
			this.ready = true;
			// Each queued item goes back through speak(), which now passes it straight to the
			// engine's queue, so this list is not added to while it is iterated.
			for (String msg : pendingQueue) {
				speak(msg);
			}
			pendingQueue.clear();
		}
	}

}
