/*
 * Opens the history view by calling MainActivity.showHistory with 1.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ShowHistoryListener implements View.OnClickListener {
    final MainActivity activity;

    ShowHistoryListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.showHistory(1);
    }
}
