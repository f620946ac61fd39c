/*
 * Handles the edit button shown while a note is being edited. It merges the selection, updates the
 * editing note, and opens its editor in SETTINGS mode or queues that, then marks the selection for
 * auto-clear and ends selection mode.
 */
package com.obtevio.cadrebible;

import android.view.View;

import com.obtevio.cadrebible.bookmark.PanelMode;

class NoteEditorClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    NoteEditorClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        selection.mergeSelections();
        selection.activity.updateEditingNote();
        if (selection.activity.findViewById(R.id.picker_wheel) != null)
        {
            MainActivity.pendingActions.add(new NoteEditorPendingAction(this));
        }
        else
        {
            selection.activity.showNoteEditor(selection.activity.editingNote, PanelMode.SETTINGS, null);
            // The editing note is cleared only on the immediate path; the queued path keeps it,
            // because NoteEditorPendingAction reads editingNote when it runs.
            selection.activity.editingNote = null;
        }
        selection.setPendingRefresh();
        selection.activity.finishSelectionMode();
    }
}
