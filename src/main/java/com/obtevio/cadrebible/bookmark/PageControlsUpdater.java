package com.obtevio.cadrebible.bookmark;

import android.view.View;

/**
 * Syncs the pagination buttons and bar with the current page number and page count.
 */
class PageControlsUpdater implements Runnable {

    final ResultsPanel owner;

    PageControlsUpdater(final ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Enable/disable buttons as appropriate
        this.owner.prevButton.setEnabled(this.owner.pageNumber > 1);
        this.owner.nextButton.setEnabled(this.owner.pageNumber < this.owner.pageCount);

        // Only show the bar when there is more than one page
        if (this.owner.pageCount == 1) {
            this.owner.filterBar.setVisibility(View.GONE);
        } else {
            this.owner.filterBar.setVisibility(View.VISIBLE);
        }
    }

}
