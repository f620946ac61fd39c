/*
 * Deferred form of the show-selected-verses action: reload shows the verses through the listener's
 * activity and then clears editingNote.
 */
package com.obtevio.cadrebible;

class ShowSelectedVersesPendingAction implements Reloadable
{
    final ShowSelectedVersesClickListener parent;

    ShowSelectedVersesPendingAction(ShowSelectedVersesClickListener ss)
    {
        this.parent = ss;
    }

    @Override
    public void reload()
    {
        parent.selection.activity.showSelectedVerses();
        parent.selection.activity.editingNote = null;
    }
}
