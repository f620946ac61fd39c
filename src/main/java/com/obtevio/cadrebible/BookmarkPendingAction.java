/*
 * Deferred form of BookmarkClickListener's action: it keeps the prepared bookmark array and, when
 * reload runs, opens the bookmark editor for it through the listener's activity.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.bookmark.Bookmark;

class BookmarkPendingAction implements Reloadable
{
    final BookmarkClickListener parent;
    private final Bookmark[] bookmarks;

    BookmarkPendingAction(BookmarkClickListener bookmarkClickListener, Bookmark[] bookmarkItems)
    {
        this.parent = bookmarkClickListener;
        this.bookmarks = bookmarkItems;
    }

    @Override
    public void reload()
    {
        parent.selection.activity.showBookmarkEditor(this.bookmarks, null);
    }
}
