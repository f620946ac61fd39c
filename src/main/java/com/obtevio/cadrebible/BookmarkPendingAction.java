package com.obtevio.cadrebible;

import com.obtevio.cadrebible.bookmark.BookmarkItem;

/**
 * Holds bookmarks built at click time, so a later selection change does not affect them.
 */
class BookmarkPendingAction implements Reloadable
{
    final BookmarkClickListener parent;
    private final BookmarkItem[] bookmarks;

    BookmarkPendingAction(BookmarkClickListener bookmarkClickListener, BookmarkItem[] bookmarkItems)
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
