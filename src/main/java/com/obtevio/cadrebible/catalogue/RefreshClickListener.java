/*
 * Refresh button handler: with a callback present, it detaches the library from catalogue events
 * and then asks the callback to refresh.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

    final LibraryView library;

    RefreshClickListener(LibraryView library) {
        this.library = library;
    }

    public void onClick(View v) {
        if (library.callback != null) {
            library.unregisterListener();
            library.callback.onRefresh();
        }
    }
}
