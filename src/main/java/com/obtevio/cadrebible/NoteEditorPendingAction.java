/*
 * Deferred note-editor opening: reload shows the activity's editingNote in SETTINGS mode, read
 * when reload runs rather than when the action was queued.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.bookmark.PanelMode;

class NoteEditorPendingAction implements Reloadable
{
    final NoteEditorClickListener parent;

    NoteEditorPendingAction(NoteEditorClickListener noteEditorClickListener)
    {
        this.parent = noteEditorClickListener;
    }

    @Override
    public void reload()
    {
        parent.selection.activity.showNoteEditor(parent.selection.activity.editingNote, PanelMode.SETTINGS, null);
    }
}
