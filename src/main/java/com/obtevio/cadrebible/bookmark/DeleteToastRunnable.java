/*
 * Shows the long "deleted" toast, reaching the editor's context through the confirm listener and
 * the delete-click listener that created it.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class DeleteToastRunnable implements Runnable
{
    final DeleteConfirmListener owner;
    
    DeleteToastRunnable(DeleteConfirmListener owner) { this.owner = owner; }

    public void run()
    {
        Toast.makeText(owner.owner.owner.context, R.string.bookmarksave_deleted, Toast.LENGTH_LONG).show();
    }
}
