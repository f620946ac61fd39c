/*
 * Stops continuous speech by clearing the shared speaking flag, so TtsReadingThread reads no
 * further verses, then clears the activity's selection.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ClearSelectionListener implements View.OnClickListener {
    final MainActivity activity;

    ClearSelectionListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        MainActivity.speaking = false;
        activity.clearSelection();
    }
}
