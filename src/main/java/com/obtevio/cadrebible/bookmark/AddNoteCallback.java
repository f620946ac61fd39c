package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.util.InputDialogCallback;

/**
 * Event handler for adding tags in the tags panel.
 */
class AddNoteCallback implements InputDialogCallback {

    final AddClickListener addClickListener;

    AddNoteCallback(final AddClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    @Override
    public void onConfirm(String text) {
        // Add the new tag
        Tag e = new Tag();
        // The name is stored as typed; this method does not check for empty or duplicate names.
        e.setName(text);
        PersonalDataStore.getInstance().insertTag(e);

        // Update list
        this.addClickListener.panel.reload();
    }

    @Override
    public void onCancel() {
        // Do nothing
    }

    @Override
    public void onNeutral(String text) {
        // Do nothing
    }

}
