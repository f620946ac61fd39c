/*
 * Refreshes the controls and, when a catalogue book was given, shows a long toast made from a
 * string resource with %s replaced by the book's title.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class VerseToastRunner implements Runnable {
    final MainActivity activity;
    private final com.obtevio.cadrebible.catalogue.Book verse;

    VerseToastRunner(final MainActivity activity,
                     final com.obtevio.cadrebible.catalogue.Book verse) {
        this.activity = activity;
        this.verse = verse;
    }

    @Override
    public void run() {
        activity.refreshControls();
        if (verse != null) {
            final String message = activity.getString(2131165364)
                    .replace("%s",
                            verse.getTitle());
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
