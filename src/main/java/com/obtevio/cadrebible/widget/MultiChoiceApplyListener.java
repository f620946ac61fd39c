/*
 * Handles the multi-choice dialog's apply button. It refreshes the spinner's display text, then
 * passes the spinner's checked array to the listener's onItemsChosen when a listener is set.
 */
package com.obtevio.cadrebible.widget;

import android.content.DialogInterface;

class MultiChoiceApplyListener implements DialogInterface.OnClickListener {

    final MultiChoiceSpinner spinner;

    MultiChoiceApplyListener(MultiChoiceSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.spinner.updateDisplayText();
        if (this.spinner.selectionListener != null) {
            this.spinner.selectionListener.onItemsChosen(this.spinner.checked);
        }
    }
}
