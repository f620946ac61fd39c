/*
 * Creates a margin note dated now that covers all merged selected passages, then finishes
 * selection mode and opens the note editor. When the picker wheel view exists, it queues a
 * NotePendingAction so the editor opens later.
 */
package com.obtevio.cadrebible;

import android.view.View;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.MarginNote;

import java.util.Date;

class NoteClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    NoteClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        selection.mergeSelections();
        MarginNote note = new MarginNote();
        note.setDate(new Date());
        note.setVerses(MainActivity.selectedPassages.toArray(new Passage[0]));
        selection.activity.finishSelectionMode();
        if (selection.activity.findViewById(R.id.picker_wheel) != null)
        {
            MainActivity.pendingActions.add(new NotePendingAction(this, note));
        }
        else
        {
            selection.activity.showNoteEditor(note, null);
        }
    }
}
