/*
 * Handles a select-all button that alternates between checking and clearing every item. It writes
 * hasSelection into each checked entry, refreshes the display, reports the value through
 * onAllToggled, and then inverts the flag.
 */
package com.obtevio.cadrebible.widget;

import android.content.DialogInterface;

class MultiChoiceSelectAllListener implements DialogInterface.OnClickListener {

    final MultiChoiceSpinner spinner;

    MultiChoiceSelectAllListener(MultiChoiceSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.spinner.checked != null) {
            for (int index1 = 0; index1 < this.spinner.checked.length; index1++) {
                this.spinner.checked[index1] = this.spinner.hasSelection;
            }
        }
        this.spinner.updateDisplayText();
        if (this.spinner.selectionListener != null) {
            this.spinner.selectionListener.onAllToggled(this.spinner.hasSelection);
        }
        // Flipped last, so the listener sees the value just applied. For example, true checks
        // everything and reports true, and the next press clears everything and reports false.
        this.spinner.hasSelection = !this.spinner.hasSelection;
    }
}
