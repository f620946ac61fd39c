/*
 * Prepares a highlight for every selected passage and opens the colour picker toolbar. For each
 * passage it reuses the highlight stored in PersonalDataStore, or builds a new one, and appends it
 * to MainActivity.pendingHighlights. The toolbar is told whether any stored highlight was found.
 */
package com.obtevio.cadrebible;

import android.view.View;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;

class HighlightClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    HighlightClickListener(SelectionActionModeCallback s)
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
            Highlight bible = PersonalDataStore.getInstance().getHighlight(ref, 0);
            if (bible == null)
            {
                bible = new Highlight();
                bible.setBook(ref);
                bible.setChapter(0);
                // A new highlight gets chapter 0 and the fixed verse value 16777113, the same
                // values that onActionItemClicked uses.
                bible.setVerse(16777113);
            }
            else
                existing = true;
            // Entries are appended; MainActivity empties pendingHighlights when a new selection
            // starts.
            MainActivity.pendingHighlights.add(bible);
        }
        // Selection mode ends before the toolbar is shown, after the pending list has been filled.
        selection.activity.finishSelectionMode();
        selection.activity.showColourPickerToolbar(existing);
    }
}
