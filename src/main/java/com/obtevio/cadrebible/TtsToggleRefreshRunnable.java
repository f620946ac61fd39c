package com.obtevio.cadrebible;

// Refreshes the speech controls, used by TtsToggleListener
class TtsToggleRefreshRunnable implements Runnable {
    /**
     * Refreshes the speech controls on the UI thread after a toggle.
     */
    final TtsToggleListener owner;

    TtsToggleRefreshRunnable(TtsToggleListener ttsToggleListener) {
        owner = ttsToggleListener;
    }

    @Override
    public void run() {
        owner.activity.refreshSpeechControls();
    }
}
