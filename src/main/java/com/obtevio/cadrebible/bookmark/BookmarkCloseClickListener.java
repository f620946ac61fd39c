/*
 * Close button handler for the bookmark editor. It calls onClose on each registered PanelContent
 * in list order, and nothing is written to the store.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.browser.PanelContent;

/**
 * Asks every panel to close and saves nothing; with no callbacks the click does nothing.
 */
class BookmarkCloseClickListener implements View.OnClickListener
{
    final BookmarkEditor owner;
    
    BookmarkCloseClickListener(BookmarkEditor owner) { this.owner = owner; }

    @Override
    public void onClick(View v)
    {
        if (this.owner.callbacks != null)
        {
            for (PanelContent callback : this.owner.callbacks)
            {
                callback.onClose();
            }
        }    
    }
}
