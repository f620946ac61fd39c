/*
 * Callbacks for margin-note actions: asking whether notes are visible, and reporting a changed or
 * removed entry, cleared notes, changed notes or saved notes.
 */
package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.bookmark.MarginNote;

/** Interface for handling user actions for lessons. */
public interface ItemActionListener {
    boolean isNotesVisible();
    void onEntryChanged(MarginNote newLesson);
    void onEntryRemoved(MarginNote bookmark);
    void onNotesCleared();
    void onNotesChanged();
    void onNotesSaved();
}
