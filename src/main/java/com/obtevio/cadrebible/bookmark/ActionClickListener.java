/*
 * Forwards any click to the owning results panel's browser listener as a results action. When that
 * listener is null, the click is ignored.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

    final ResultsPanel owner;

    ActionClickListener(final ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.browser != null) {
            this.owner.browser.onResultsAction();
        }
    }

}
