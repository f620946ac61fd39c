/*
 * Posted after a book removal to redraw both the local list and the store list on the library's
 * handler thread.
 */
package com.obtevio.cadrebible.catalogue;

class InvalidateViewsRunnable implements Runnable {

    final LibraryView library;

    InvalidateViewsRunnable(LibraryView library) {
        this.library = library;
    }

    public void run() {
        library.bookList.invalidateViews();
        library.storeList.invalidateViews();
    }
}
