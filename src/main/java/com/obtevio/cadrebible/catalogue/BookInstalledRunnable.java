/*
 * Runs on the library's UI handler after an install event. It hides the progress bar once the
 * queue is empty, refreshes both lists and, when a book is given, announces its title in a toast.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;
import android.widget.Toast;

import com.obtevio.cadrebible.R;

class BookInstalledRunnable implements Runnable {

    final LibraryView library;
    private final Book book;

    BookInstalledRunnable(LibraryView library, Book book) {
        this.book = book;
        this.library = library;
    }

    public void run() {
        try {
            // A null book hides the bar at once; with a book, the bar stays visible while other
            // ids are still queued.
            if ((book == null) || (BookCatalogue.getInstance().getQueuedIds().length == 0))
                library.progressBar.setVisibility(View.GONE);
            library.bookList.invalidateViews();
            library.reloadStoreList();
            if (book != null) {
                String msg = library.context.getString(R.string.switch_library_installed);
                // Every %s in the localized message is replaced by the book's full title.
                msg = msg.replace("%s", book.getTitle());
                Toast.makeText(library.context, msg, Toast.LENGTH_LONG).show();
            }
            else
                library.storeList.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {}
    }
}
