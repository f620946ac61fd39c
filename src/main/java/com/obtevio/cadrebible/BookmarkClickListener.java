/*
 * Turns the current verse selection into new bookmarks and opens the bookmark editor for them.
 * When a picker wheel view is on screen, it queues a BookmarkPendingAction in
 * MainActivity.pendingActions instead of opening the editor now.
 */
package com.obtevio.cadrebible;

import android.view.View;

import com.obtevio.cadrebible.bookmark.Bookmark;

import java.util.Date;

class BookmarkClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    BookmarkClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        // Merging first moves the pending primary and secondary selections into selectedPassages,
        // so the array below has one slot per selected passage.
        selection.mergeSelections();
        Bookmark[] bookmarks = new Bookmark[MainActivity.selectedPassages.size()];
        for (int i = 0; i < bookmarks.length; i++)
        {
            Bookmark book = new Bookmark();
            book.setReference(MainActivity.selectedPassages.get(i));
            book.setDate(new Date());
            // Each new bookmark is dated now and gets id -1, the same values onActionItemClicked
            // uses for its bookmark item.
            book.setBookmarkId(-1);
            bookmarks[i] = book;
        }
        // Selection mode ends before the editor is either shown or queued.
        selection.activity.finishSelectionMode();
        if (selection.activity.findViewById(R.id.picker_wheel) != null)
        {
            MainActivity.pendingActions.add(new BookmarkPendingAction(this, bookmarks));
        }
        else
        {
            selection.activity.showBookmarkEditor(bookmarks, null);
        }
    }
}
