/*
 * Prepares an underline for every selected passage and opens the colour picker toolbar. For each
 * passage it reuses the underline stored in PersonalDataStore, or builds a new one, and appends it
 * to MainActivity.pendingUnderlines. The toolbar is told whether any stored underline was found.
 */
package com.obtevio.cadrebible;

import android.view.View;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;

class UnderlineClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    UnderlineClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        selection.mergeSelections();
        boolean existing = false;
        for (Passage ref : MainActivity.selectedPassages)
        {
            Underline bible = PersonalDataStore.getInstance().getUnderline(ref, 0);
            if (bible == null)
            {
                bible = new Underline();
                bible.setBook(ref);
                bible.setChapter(0);
                // A new underline gets chapter 0 and the fixed verse value 16777113, the same
                // values that onActionItemClicked uses.
                bible.setVerse(16777113);
            }
            else
                existing = true;
            // Entries are appended; MainActivity empties pendingUnderlines when a new selection
            // starts.
            MainActivity.pendingUnderlines.add(bible);
        }
        // Selection mode ends before the toolbar is shown, after the pending list has been filled.
        selection.activity.finishSelectionMode();
        selection.activity.showColourPickerToolbar(existing);
    }
}
