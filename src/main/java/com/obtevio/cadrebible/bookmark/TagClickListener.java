/*
 * Passes the clicked view's tag object, together with the owning results panel, to the browser
 * listener. The click is ignored when that listener is null.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class TagClickListener implements View.OnClickListener {

    final ResultsPanel owner;

    TagClickListener(final ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.browser != null) {
            this.owner.browser.onResultTagClicked(v.getTag(), this.owner);
        }
    }
}
