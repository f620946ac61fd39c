/*
 * Moves the owning results panel back one page and repopulates its list.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

/**
 * Handle 'Previous' clicks in the pagination controls.
 */
class PrevPageListener implements View.OnClickListener {

    final ResultsPanel owner;

    PrevPageListener(final ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // On page 1 the click does nothing. For example, page 2 becomes page 1, this button is
        // disabled and Next is re-enabled.
        if (this.owner.pageNumber > 1) {
            this.owner.pageNumber--;

            if (this.owner.pageNumber == 1) {
                v.setEnabled(false);
            }
            this.owner.nextButton.setEnabled(true);

            this.owner.populateList();
        }
    }

}
