/*
 * Finishes the activity when its dialog button is pressed; the button index is ignored, so any
 * button wired to this listener closes the screen.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;

class ExitDialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitDialogClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
