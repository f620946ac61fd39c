/*
 * Keeps a margin note prepared by NoteClickListener and, when reload runs, opens the note editor
 * for it through the listener's activity.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.bookmark.MarginNote;

class NotePendingAction implements Reloadable
{
    final NoteClickListener parent;
    private final MarginNote    note;

    NotePendingAction(NoteClickListener noteClickListener, MarginNote lesson)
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
