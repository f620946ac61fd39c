package com.obtevio.cadrebible;

import android.speech.tts.TextToSpeech;

import com.obtevio.cadrebible.book.Passage;

/**
 * Implements OnUtteranceCompletedListener to provide the loop for continuous speech
 */
class TtsReadingThread extends Thread implements TextToSpeech.OnUtteranceCompletedListener {
    /**
     * Reads the main book aloud verse by verse; each finished utterance triggers the next one
     * while speaking is true.
     */
    final MainActivity activity;

    TtsReadingThread(MainActivity a) {
        activity = a;
    }

    // Called every time the speech engine finishes a verse; moves on to the next verse
    @Override
    public void onUtteranceCompleted(String message) {
        // Clearing speaking stops the loop after the current verse, because no new utterance is
        // queued.
        if (MainActivity.speaking) {
            int maxVerse = MainActivity.mainBook.verseCount(activity.currentPassage.getDivision(), activity.currentPassage.getBook(), activity.currentPassage.getChapter());
            // At the last verse of a chapter, reading moves to verse 1 of the next chapter. Where the
            // passage's own step does not move (a commentary's last note in a chapter), the book's
            // counts step it on to the next chapter, book or division.
            Passage passage = activity.currentPassage;
            if (passage.getVerse() < maxVerse) {
                passage.setVerse(passage.getVerse() + 1);
            } else {
                if (!passage.advance()) {
                    MainActivity.mainBook.stepByCounts(passage);
                }
                passage.setVerse(1);
            }
            speakCurrentVerse();
        }
    }

    @Override
    public void run() {
        // Register for utterance completion callbacks
        MainActivity.ttsService.setUtteranceListener(this);
        // With no current passage, speech starts at the verse the main window shows. Otherwise it
        // goes on as after a completed utterance: after the last verse read, or at a loaded page's
        // verse, which ReferenceLoadTask leaves the reading passage one verse before.
        if (activity.currentPassage == null) {
            activity.currentPassage = MainActivity.mainBook.getCurrentPassage();
            speakCurrentVerse();
        } else {
            onUtteranceCompleted(null);
        }
    }

    // Reads the current verse
    private void speakCurrentVerse() {
        // Formats the verse without markup options; nothing is spoken while the passage is null.
        if (MainActivity.speaking && activity.currentPassage != null) {
            String row = MainActivity.mainBook.formatPassageFull(activity.currentPassage, "Main", 0, 0, false, false, null, false, false, null);

            // Checked again because speaking can be turned off while the verse is being formatted.
            if (MainActivity.speaking) {
                // Request the verse to be read out
                MainActivity.ttsService.speak(row);
            }
        }
    }
}
