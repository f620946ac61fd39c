/*
 * Copies each checkbox toggle in the dialog into the spinner's checked array at the clicked index;
 * nothing is recorded while that array is null.
 */
package com.obtevio.cadrebible.widget;

import android.content.DialogInterface;

class MultiChoiceItemListener implements DialogInterface.OnMultiChoiceClickListener {

    final MultiChoiceSpinner spinner;

    MultiChoiceItemListener(MultiChoiceSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (this.spinner.checked != null) {
            this.spinner.checked[which] = isChecked;
        }
    }
}
