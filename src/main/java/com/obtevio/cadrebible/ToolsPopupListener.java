/*
 * Shows the tools popup by passing the clicked view on to MainActivity.showToolsPopup.
 */
package com.obtevio.cadrebible;

import android.view.View;

/**
 * Listener for the tools button
 */
class ToolsPopupListener implements View.OnClickListener {
    final MainActivity activity;

    ToolsPopupListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.showToolsPopup(v);
    }
}
