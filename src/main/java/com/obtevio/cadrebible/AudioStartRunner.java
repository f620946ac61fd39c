/*
 * Runs when the scheduled delay for the current clip ends. It frees the shared media player, moves
 * the active window's passage forward by one and starts audio for the new passage. The Audio
 * setting chooses the window: "1" means the main window and any other value the split window. The
 * flag set at the end records that the passage moved on by itself.
 */
package com.obtevio.cadrebible;

import android.widget.TextView;

class AudioStartRunner implements Runnable {
    final AudioPlayClickListener parent;

    AudioStartRunner(final AudioPlayClickListener audioPlayClickListener) {
        parent = audioPlayClickListener;
    }

    @Override
    public void run() {
        // Releases before nulling, so the old player is freed and the play and stop listeners then
        // see that no player is loaded.
        MainActivity.mediaPlayer.stop();
        MainActivity.mediaPlayer.release();
        MainActivity.mediaPlayer = null;
        // Move on to the next passage in the window that is playing audio
        if ("1".equals(MainActivity.mainBook.normalizeName("Audio"))) {
            final com.obtevio.cadrebible.book.Passage passage = MainActivity.mainBook
                    .getCurrentPassage().copy();
            passage.advance();
            MainActivity.mainBook.setCurrentPassage(passage);
            // The window's passage list is passed as an array in list order, together with its web
            // view, book and play label.
            parent.activity.playAudio(MainActivity.mainWebView, "Main", MainActivity.mainBook,
                    passage,
                    (TextView) parent.activity.findViewById(R.id.play_label),
                    MainActivity.mainPassages
                            .toArray(new com.obtevio.cadrebible.book.Passage[0]));
        } else {
            final com.obtevio.cadrebible.book.Passage passage = MainActivity.splitBook
                    .getCurrentPassage().copy();
            passage.advance();
            MainActivity.splitBook.setCurrentPassage(passage);
            parent.activity.playAudio(MainActivity.splitWebView, "Split", MainActivity.splitBook, passage,
                    (TextView) parent.activity.findViewById(R.id.play_label2),
                    MainActivity.splitPassages
                            .toArray(new com.obtevio.cadrebible.book.Passage[0]));
        }
        // Set after either branch, whichever window advanced.
        parent.activity.audioAdvanced = true;
    }
}
