/*
 * Handles the positive button of the delete-confirmation dialog built by DeleteConfirmCallback. It
 * removes the held tag from the personal data store and reloads the list panel.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

class DeleteDialogClickListener implements DialogInterface.OnClickListener {

    final DeleteConfirmCallback parent;
    private final Tag tag;

    DeleteDialogClickListener(final DeleteConfirmCallback parent, final Tag tag) {
        this.parent = parent;
        this.tag = tag;
    }

    /**
     * The which argument is ignored because only the positive button is given this listener; the
     * negative button gets null.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Delete the tag
        PersonalDataStore.getInstance().deleteTag(this.tag);

        // Update list
        this.parent.parent.adapter.panel.reload();
    }

}
