/*
 * Relays catalogue events for one book view onto the UI thread through the owner's handler.
 * Download and unpack progress share one spinner as its lower and upper halves, errors show a
 * toast, and installation resets the buttons. Position and removal events are ignored.
 */
package com.obtevio.cadrebible.catalogue;

class DownloadProgressListener implements BookEventListener {

    final BookViewPopulator owner;

    DownloadProgressListener(BookViewPopulator owner) {
        this.owner = owner;
    }

    public void onProgress(Book book, float progress) {
        // Progress updates are dropped when the owner has no spinner, because the posted runnable
        // writes to it unchecked.
        if (owner.spinner != null)
            owner.handler.post(new FirstHalfProgressRunnable(this,progress));
    }

    public void onPosition(Book book, int position) {
    }

    public void onError(Book book, final Exception e) {
        owner.handler.post(new DownloadErrorRunnable(this,e));
    }

    public void onUnpackProgress(Book book, float progress) {
        if (owner.spinner != null)
            owner.handler.post(new SecondHalfProgressRunnable(this,progress));
    }

    public void onInstalled(Book book) {
        owner.handler.post(new ResetButtonsRunnable(this));
    }

    public void onRemoved(Book book) {
    }
}
