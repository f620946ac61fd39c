/*
 * Handles the positive button of a dialog. If a module callback exists, it detaches the library
 * view from catalogue events and then reports a chapter toggle with the panel index.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.DialogInterface;

/**
 * Positive answer of the switch-library dialog; does the same toggle as SwitchLibraryClickListener.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    final SwitchLibraryClickListener parent;

    ConfirmClickListener(SwitchLibraryClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (parent.library.callback != null) {
            parent.library.unregisterListener();
            // The second argument is true only while the library is in STORE mode.
            parent.library.callback.onChapterToggled(parent.library.index, parent.library.mode == LibrarySource.STORE);
        }
    }
}
