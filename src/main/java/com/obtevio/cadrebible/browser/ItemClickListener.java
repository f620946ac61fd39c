/*
 * Click handler for history rows that forwards the Passage stored as the clicked view's tag,
 * together with the panel's view mode, to the panel's navigator.
 */
package com.obtevio.cadrebible.browser;

import android.view.View;

import com.obtevio.cadrebible.book.Passage;

class ItemClickListener implements View.OnClickListener {
    final HistoryPanel owner;

    ItemClickListener(HistoryPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // With no navigator set, the click is ignored.
        if (owner.navigator != null) {
            owner.navigator.onReferenceSelected((Passage) view.getTag(), owner.viewMode);
        }
    }
}
