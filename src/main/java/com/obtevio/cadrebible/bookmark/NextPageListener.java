/*
 * Moves the owning results panel forward one page and repopulates its list.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

/**
 * Handle 'Next' clicks in the pagination controls.
 */
class NextPageListener implements View.OnClickListener {

    final ResultsPanel owner;

    NextPageListener(final ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Pages run from 1 to pageCount, and on the last page the click does nothing. For example,
        // with pageCount 3, page 2 becomes page 3, this button is disabled and Previous is
        // re-enabled.
        if (this.owner.pageNumber < this.owner.pageCount) {
            this.owner.pageNumber++;
            if (this.owner.pageNumber == this.owner.pageCount) {
                v.setEnabled(false);
            }

            this.owner.prevButton.setEnabled(true);
            this.owner.populateList();
        }
    }

}
