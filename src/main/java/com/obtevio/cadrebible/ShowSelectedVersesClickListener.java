/*
 * Popup action that shows the selected verses. It sets keepSelectionOnClose before finishing
 * selection mode, so onDestroyActionMode keeps the selection. It then shows the verses now, or
 * queues a pending action when the picker wheel view exists, and finally closes the popup.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ShowSelectedVersesClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    ShowSelectedVersesClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        MainActivity.keepSelectionOnClose = true;
        selection.activity.finishSelectionMode();
        if (selection.activity.findViewById(R.id.picker_wheel) != null)
        {
            MainActivity.pendingActions.add(new ShowSelectedVersesPendingAction(this));
        }
        else
        {
            selection.activity.showSelectedVerses();
            selection.activity.editingNote = null;
        }
        selection.popup.dismiss();
        selection.popup = null;
    }
}
