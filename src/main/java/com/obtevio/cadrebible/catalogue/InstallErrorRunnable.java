/*
 * Runs on the library's handler after an install error. It shows an alert with the error details,
 * the book title when known and the exception message, then refreshes the lists as an install
 * does.
 */
package com.obtevio.cadrebible.catalogue;

import android.app.AlertDialog;
import android.view.View;

import com.obtevio.cadrebible.R;

class InstallErrorRunnable implements Runnable {

    private final Exception e;
    private final Book book;
    final LibraryView library;

    InstallErrorRunnable(LibraryView library, Book book, Exception e) {
        this.library = library;
        this.book = book;
        this.e = e;
    }

    public void run() {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(library.context);
        helpBuilder.setTitle(R.string.error_installing);
        // A null book omits the Book line from the message.
        helpBuilder.setMessage(library.context.getString(R.string.error_details) + (book == null ? "" : "\nBook: " + book.getTitle()) + "\n" + e.getMessage());
        helpBuilder.setPositiveButton(R.string.close, null);
        helpBuilder.show();

        // The progress bar is hidden only once no ids remain queued.
        if ((BookCatalogue.getInstance().getQueuedIds().length == 0) && (library.progressBar != null))
            library.progressBar.setVisibility(View.GONE);
        library.bookList.invalidateViews();
        library.reloadStoreList();
    }
}
