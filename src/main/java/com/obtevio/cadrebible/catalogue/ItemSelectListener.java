/*
 * Handles taps in the local book list. A null book clicks the mode button to toggle the mode; a
 * real book goes to the callback as a book change for this panel, after detaching from catalogue
 * events.
 */
package com.obtevio.cadrebible.catalogue;

class ItemSelectListener implements BookListener {

    final LibraryView library;

    ItemSelectListener(LibraryView library) {
        this.library = library;
    }

    public void onBookSelected(Book book) {
        if (book == null) {
            library.modeButton.performClick();
        }
        else {
            if (library.callback != null) {
                library.unregisterListener();
                library.callback.onBookChanged(library.index, book);
            }
        }
    }
}
