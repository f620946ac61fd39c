/*
 * Flips the shared speaking flag, posts a refresh of the speech controls and starts a new
 * TtsReadingThread only when speech turns on. Turning speech off relies on the reading loop
 * checking the flag.
 */
package com.obtevio.cadrebible;

import android.view.View;

/**
 * Listener for the text-to-speech toggle button
 */
class TtsToggleListener implements View.OnClickListener {
    final MainActivity activity;

    TtsToggleListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        MainActivity.speaking = !MainActivity.speaking;
        activity.handler.post(new TtsToggleRefreshRunnable(this));
        if (MainActivity.speaking) new TtsReadingThread(activity).start();
    }
}
