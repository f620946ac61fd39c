/*
 * Delete button handler for the bookmark editor. It only builds and shows the confirmation dialog,
 * and the yes button is given to DeleteConfirmListener.
 */
package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

/**
 * Asks for confirmation before deleting; the No button only closes the dialog.
 */
class BookmarkDeleteClickListener implements View.OnClickListener
{
    final BookmarkEditor owner;
    
    BookmarkDeleteClickListener(BookmarkEditor owner) { this.owner = owner; }

    public void onClick(View v)
    {
        AlertDialog.Builder builder =  new AlertDialog.Builder(owner.context);
        builder.setTitle(R.string.bookmarksave_delete_title);
        builder.setMessage(R.string.bookmarksave_delete_message);
        builder.setIcon(R.drawable.ic_action_delete);
        // Passing this lets DeleteConfirmListener reach the editor and its bookmarks through
        // owner.
        builder.setPositiveButton(R.string.dialog_yes, new DeleteConfirmListener(this));
        builder.setNegativeButton(R.string.dialog_no, null);
        builder.show();
    }
}
