/*
 * Handles a book picked in the store list. With a module callback present, it first detaches the
 * library from catalogue events and then passes the book on; with no callback it does nothing.
 */
package com.obtevio.cadrebible.catalogue;

class BookSelectListener implements BookListener {

    final LibraryView library;

    BookSelectListener(LibraryView library) {
        this.library = library;
    }

    public void onBookSelected(Book book) {
        if (library.callback != null) {
            library.unregisterListener();
            library.callback.onBookSelected(book);
        }
    }
}
