package com.obtevio.cadrebible.bookmark;

import android.app.AlertDialog;

import com.obtevio.cadrebible.util.InputDialogCallback;

class DeleteConfirmCallback implements InputDialogCallback {

    final EditTagClickListener parent;
    private final Tag tag;

    DeleteConfirmCallback(final EditTagClickListener parent, final Tag tag) {
        this.parent = parent;
        this.tag = tag;
    }

    /**
     * Confirming renames the same Tag object in place and then writes it back.
     */
    @Override
    public void onConfirm(String text) {
        // Rename the tag
        this.tag.setName(text);
        // Renaming changes the tag object itself, so the store must be told to save it.
        PersonalDataStore.getInstance().updateTag(this.tag);

        // Update list
        this.parent.adapter.panel.reload();
    }

    @Override
    public void onCancel() {
        // Do nothing
    }

    @Override
    public void onNeutral(String text) {
        // Delete the tag - pop up a confirmation window to make sure
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.parent.adapter.panel.context);

        // Setting Dialog Title
        alertDialog.setTitle(2131165396);

        // Setting Dialog Message
        alertDialog.setMessage(2131165397);

        // Setting Icon to Dialog
        alertDialog.setIcon(2130837760);

        // Positive button deletes the tag
        alertDialog.setPositiveButton(2131165358, new DeleteDialogClickListener(this, this.tag));

        // Negative button just closes the dialog
        alertDialog.setNegativeButton(2131165359, null);

        // Showing Alert Message
        alertDialog.show();
    }
}
