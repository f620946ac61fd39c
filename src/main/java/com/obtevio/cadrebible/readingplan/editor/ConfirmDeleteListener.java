package com.obtevio.cadrebible.readingplan.editor;

import android.content.DialogInterface;

import com.obtevio.cadrebible.util.Utils;

import java.io.File;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteDialog;

    /**
     * Basic constructor.
     *
     * @param deleteDialog
     *            the instance to which we are attached
     */
    ConfirmDeleteListener(DeleteClickListener deleteDialog) {
        this.deleteDialog = deleteDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        if (deleteDialog.editor.original != null) {
            // The plan's file is <plan id>.cdb in the library directory.
            String pn = String.format("%s%s%s.cdb", Utils.getLibraryDirectory(), File.separator,
                deleteDialog.editor.original.getBookId());
            new File(pn).delete();
        }
        if (deleteDialog.editor.callback != null) {
            // The listener is told to refresh even when there was no plan file to delete.
            deleteDialog.editor.callback.onDataRefreshed();
        }
    }
}
