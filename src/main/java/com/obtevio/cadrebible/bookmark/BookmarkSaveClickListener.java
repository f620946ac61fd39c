/*
 * Save button handler for the bookmark editor. Each bookmark's row is written to
 * PersonalDataStore, then its category and tag links are rebuilt. Those links are keyed by the
 * passage key and the type "Bookmark", not by the id. After the loop the panels get the whole list
 * and a toast runnable is posted.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.browser.PanelContent;

/**
 * Saves every bookmark, then its category and tags, then tells the panels.
 */
class BookmarkSaveClickListener implements View.OnClickListener
{
    final BookmarkEditor owner;
    
    BookmarkSaveClickListener(BookmarkEditor owner) { this.owner = owner; }

    @Override
    public void onClick(View v)
    {
        // Every bookmark in the list gets the same category and is handled in the same order: row,
        // then category, then tags.
        for (Bookmark bookmark : this.owner.bookmarks)
        {
            
            // A positive id means a stored row to update; zero, -1 and other values are inserted
            // as new.
            if (bookmark.getBookmarkId() > 0)
            {
                PersonalDataStore.getInstance().updateBookmark(bookmark);
            }
            else
            {
                PersonalDataStore.getInstance().insertBookmark(bookmark);
                
            }
            // A category with a null description is not attached; the existing category link is
            // left as it is.
            if (this.owner.category != null && this.owner.category.getDescription() != null)
            {
                PersonalDataStore.getInstance().setCategoryAttachment(bookmark.getPassageKey(), "Bookmark", this.owner.category);
            }
            
            // All tag links are removed before the current labels are added, so labels the user
            // cleared do not stay attached.
            PersonalDataStore.getInstance().deleteTagAttachment(bookmark.getPassageKey(), "Bookmark"); //Tag first
            // Because the delete above always runs, a bookmark with null or empty labels ends with
            // no tag links.
            if (bookmark.getLabels() != null)
            {
                for (Tag tag : bookmark.getLabels())
                {
                    PersonalDataStore.getInstance().addTagAttachment(tag, bookmark.getPassageKey(), "Bookmark");
                }
            }
        }
        
        
        if (this.owner.callbacks != null)
        {
            for (PanelContent content : this.owner.callbacks)
            {
                // Panels are told only after every store call for every bookmark has been made.
                content.onEntriesChanged(this.owner.bookmarks);
            }
        }

        // Posted through the handler so the toast is shown on the handler's thread.
        this.owner.handler.post(new SaveToastRunnable(this));
    }
    
    
    
}
