package com.obtevio.cadrebible.catalogue;

import android.view.View;

/**
 * Primary button action: opens an installed book, otherwise starts a download or install and dims
 * the button until ResetButtonsRunnable restores it.
 */
class DownloadToggleClickListener implements View.OnClickListener {

    final BookViewPopulator owner;

    DownloadToggleClickListener(BookViewPopulator owner) {
        this.owner = owner;
    }

    public void onClick(View v) {

        //If installed, pass to content for use in main window
        if (BookCatalogue.getInstance().isInstalled(owner.book.getId())  && owner.browser!=null) {
            owner.browser.onBookOpened(owner.book);
        }
        else {
            owner.primaryButton.setEnabled(false);
            // The alpha of 127 is reset to 255 by ResetButtonsRunnable.
            owner.primaryButton.setAlpha(127);

            //Book is not installed and is remotely available
            if (owner.book.isRemote()) {

                //If book has already been grabbed, move to catalogue and install
                if (owner.downloaded) {
                    // Content that is already downloaded only needs queuing for install.
                    BookCatalogue.getInstance().queueBook(owner.book.getId());
                    owner.progressBar.setVisibility(View.INVISIBLE);
                }
                else if (owner.browser != null) {
                    // Without a browser the button stays disabled and nothing is requested.
                    owner.browser.onBookDownloadRequested(owner.book);
                }
            }
            //If book is local only, move to catalogue and install
            else {
                BookCatalogue.getInstance().queueBook(owner.book.getId());
                owner.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
