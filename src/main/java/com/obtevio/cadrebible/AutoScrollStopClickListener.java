/*
 * Turns off the shared auto-scroll flag and hides the auto-scroll toolbar when clicked.
 */
package com.obtevio.cadrebible;

import android.view.View;

class AutoScrollStopClickListener implements View.OnClickListener {
    final MainActivity activity;

    AutoScrollStopClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // The flag is static, shared with the toggle listener.
        MainActivity.autoScrolling = false;
        activity.hideAutoScrollToolbar();
    }
}
