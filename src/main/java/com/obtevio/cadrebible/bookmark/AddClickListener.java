/*
 * Opens a text input dialog for a new tag, with its title taken from a string resource.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.util.InputDialogs;

class AddClickListener implements View.OnClickListener {

    final ListPanel panel;

    AddClickListener(final ListPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        String title = panel.context.getString(2131165379);
        // The callback holds this listener so that, after inserting the tag into the data store,
        // it can reach the panel and reload the list.
        InputDialogs.showInputDialog(this.panel.context, title, new AddNoteCallback(this));
    }

}
