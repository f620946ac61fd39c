/*
 * Callbacks for one book's download, unpack, install, removal, queue position and errors.
 */
package com.obtevio.cadrebible.catalogue;

public interface BookEventListener {

    void onProgress(Book book, float progress);

    void onPosition(Book book, int position);

    void onError(Book book, Exception error);

    void onUnpackProgress(Book book, float progress);

    void onInstalled(Book book);

    void onRemoved(Book book);

}
