/*
 * Edit button handler on a TagRowAdapter row. It opens an input dialog for that row's tag, and the
 * dialog's outcome is handled by DeleteConfirmCallback, which gets this listener and the tag.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.util.InputDialogs;

class EditTagClickListener implements View.OnClickListener {

    final TagRowAdapter adapter;

    EditTagClickListener(final TagRowAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The view tag is set by TagRowAdapter when the row is bound.
        Tag tag = (Tag) v.getTag();

        // Both strings are looked up through the panel's context when clicked.
        String title = this.adapter.panel.context.getString(2131165380);
        String deleteLabel = this.adapter.panel.context.getString(2131165604);

        // The dialog opens with the current name filled in; its neutral button carries the delete
        // label.
        InputDialogs.showInputDialog(this.adapter.panel.context, title, tag.getName(),
                deleteLabel, new DeleteConfirmCallback(this, tag));

    }

}
