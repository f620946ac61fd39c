/*
 * Each click flips the library between LOCAL and STORE mode, then calls updateModeUi to show the
 * matching list and icon.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class ToggleModeClickListener implements View.OnClickListener {

    final LibraryView library;

    ToggleModeClickListener(LibraryView library) {
        this.library = library;
    }

    public void onClick(View v) {
        switch (library.mode) {
            case LOCAL:
                library.mode = LibrarySource.STORE;
                break;
            case STORE:
                library.mode = LibrarySource.LOCAL;
                break;
        }
        library.updateModeUi();
    }
}
