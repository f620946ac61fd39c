/*
 * Handles the delete confirmation: it deletes every bookmark held by the editor whichever button
 * was pressed, tells each panel callback about the changed entries, then posts a confirmation
 * toast through the editor's handler.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

import com.obtevio.cadrebible.browser.PanelContent;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    final BookmarkDeleteClickListener owner;
    
    DeleteConfirmListener(BookmarkDeleteClickListener owner) { this.owner = owner; }

    public void onClick(DialogInterface dialog, int which)
    {
        for (Bookmark bookmark : owner.owner.bookmarks)
        {
            PersonalDataStore.getInstance().deleteBookmark(bookmark);
        }
        if (owner.owner.callbacks != null)
        {
            for (PanelContent content : owner.owner.callbacks)
            {
                content.onEntriesChanged(owner.owner.bookmarks);
            }
        }
        owner.owner.handler.post(new DeleteToastRunnable(this));
    }
}
