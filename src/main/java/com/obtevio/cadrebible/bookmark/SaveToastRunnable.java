/*
 * Shows the long save-confirmation toast, reaching the editor's context through the save-click
 * listener that owns this runnable.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class SaveToastRunnable implements Runnable
{
    final BookmarkSaveClickListener owner;
    SaveToastRunnable(BookmarkSaveClickListener owner) { this.owner = owner; }
    
    @Override
    public void run()
    {
        Toast.makeText(owner.owner.context, R.string.bookmarksave_confirm, Toast.LENGTH_LONG).show();
    }
}
