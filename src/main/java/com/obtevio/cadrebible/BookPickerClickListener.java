/*
 * Handles a choice in a passage picker dialog: the chosen item index selects a passage from the
 * array, and the activity opens that passage in one of its windows.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;

class BookPickerClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    /**
     * Indexed by the dialog's item position; null entries are ignored on click.
     */
    private final com.obtevio.cadrebible.book.Passage[] tracks;

    BookPickerClickListener(
            final MainActivity activity,
            final com.obtevio.cadrebible.book.Passage[] tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }

    @Override
    public void onClick(final DialogInterface arg0, final int which) {
        // which must lie within the array, or the lookup throws.
        final com.obtevio.cadrebible.book.Passage passage = tracks[which];
        if (passage != null) {
            // Open in the split window if the passage belongs to its book
            final boolean current = passage.getBookId().equals(
                    MainActivity.splitBook.getBookId());
            // Window 2 is the split window and window 1 the main window.
            activity.openPassage(passage, current ? 2 : 1);
        }
    }
}
