/*
 * Handles the dialog's OK button: it refreshes the spinner's display text and calls
 * onPopupDismissed on any listener, passing no checked states.
 */
package com.obtevio.cadrebible.widget;

import android.content.DialogInterface;

class MultiChoiceOkListener implements DialogInterface.OnClickListener {

    final MultiChoiceSpinner spinner;

    MultiChoiceOkListener(MultiChoiceSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.spinner.updateDisplayText();
        if (this.spinner.selectionListener != null) {
            this.spinner.selectionListener.onPopupDismissed();
        }
    }
}
