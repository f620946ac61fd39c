/*
 * On a dialog click, shows the toolbar when the current layout has no primaryReference view.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;

class ToolbarCheckListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ToolbarCheckListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // If layout cannot be found, toolbar should be displayed
        if (activity.findViewById(R.id.primaryReference) == null) {
            // The same check runs whichever button was pressed.
            activity.showToolbar();
        }
    }
}
