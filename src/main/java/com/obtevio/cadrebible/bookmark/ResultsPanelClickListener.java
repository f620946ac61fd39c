/*
 * Forwards a click to the owning ResultsPanel's browser, passing the panel so the browser knows
 * which panel was tapped.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class ResultsPanelClickListener implements View.OnClickListener {

    final ResultsPanel owner;

    ResultsPanelClickListener(final ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Unlike ActionClickListener, there is no null check on browser here.
        this.owner.browser.onResultsPanelClicked(this.owner);
    }

}
