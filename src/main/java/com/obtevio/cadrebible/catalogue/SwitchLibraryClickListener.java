/*
 * When the dialog is shown, the toggle is left to ConfirmClickListener, which is given this
 * listener. In every other case the library's callback is told directly, with the slot index and
 * whether the library shows the store. Nothing happens at all when that callback is null and no
 * dialog applies.
 */
package com.obtevio.cadrebible.catalogue;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

/**
 * Library-toolbar action: toggles the chapter pane for this library slot, asking for confirmation
 * first in slot 0 when split view is off.
 */
class SwitchLibraryClickListener implements View.OnClickListener {
    /**
     * Fixed at construction. Together with slot index 0 it decides whether the confirmation dialog
     * appears instead of an immediate toggle.
     */
    private final boolean showWindow;
    final LibraryView library;

    SwitchLibraryClickListener(LibraryView library, boolean showWindow) {
        this.library = library;
        this.showWindow = showWindow;
    }

    @Override
    public void onClick(View v) {

        // The negative button does nothing, so the user stays on the list.
        if (library.index == 0 && !showWindow) {
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(library.context);
            helpBuilder.setTitle(R.string.switch_library);
            helpBuilder.setMessage(R.string.switch_library_result);
            // Confirmation is handled by ConfirmClickListener, which receives this listener and so
            // can reach the library.
            helpBuilder.setPositiveButton(R.string.switch_library_to_book, new ConfirmClickListener(this));
            helpBuilder.setNegativeButton(R.string.switch_library_to_list, null);
            helpBuilder.show();
        }
        else if (library.callback != null) {
            // Unregisters before handing off so that the view gets no more catalogue events.
            library.unregisterListener();
            // The second argument is true only when the library's mode is LibrarySource.STORE.
            library.callback.onChapterToggled(library.index, library.mode == LibrarySource.STORE);
        }
    }
}
