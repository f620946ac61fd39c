/*
 * Stops and releases the shared media player and cancels its pending advance callback, then
 * updates the audio controls whether or not anything was playing.
 */
package com.obtevio.cadrebible;

import android.view.View;

class AudioStopClickListener implements View.OnClickListener {
    final MainActivity activity;

    AudioStopClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        if (MainActivity.mediaPlayer != null) {
            MainActivity.mediaPlayer.stop();
            MainActivity.mediaPlayer.release();
            activity.handler.removeCallbacks(activity.audioRunnable);
            // A null player marks that no clip is loaded.
            MainActivity.mediaPlayer = null;
        }
        activity.updateAudioControls();
    }
}
