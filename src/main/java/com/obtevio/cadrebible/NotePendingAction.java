package com.obtevio.cadrebible;

import com.obtevio.cadrebible.bookmark.Lesson;

/**
 * Opens the editor on the note captured at click time once the colour picker closes.
 */
class NotePendingAction implements Reloadable
{
    final NoteClickListener parent;
    private final Lesson    note;

    NotePendingAction(NoteClickListener noteClickListener, Lesson lesson)
    {
        this.parent = noteClickListener;
        this.note = lesson;
    }

    @Override
    public void reload()
    {
        parent.selection.activity.showNoteEditor(this.note, null);
    }
}
