/*
 * When the user confirms, queues the held catalogue book by its id with the shared catalogue, then
 * posts a toast runner to the activity's handler.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;

import com.obtevio.cadrebible.catalogue.BookCatalogue;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Only its id is read here.
     */
    private final com.obtevio.cadrebible.catalogue.Book verse;
    final ConfirmDialogRunner parent;

    ConfirmClickListener(final ConfirmDialogRunner confirmDialogRunner,
                         final com.obtevio.cadrebible.catalogue.Book verse) {
        parent = confirmDialogRunner;
        this.verse = verse;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        BookCatalogue.getInstance().queueBook(verse.getId());
        // The toast reaches the activity through the parent runner.
        parent.activity.handler.post(new ConfirmToastRunner(this));
    }
}
