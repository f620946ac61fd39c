/*
 * Asks the list panel's browser listener to dismiss the panel. If the listener is null, the click
 * does nothing.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

class CallbackClickListener implements View.OnClickListener {

    final ListPanel panel;

    CallbackClickListener(final ListPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        if (this.panel.callback != null) {
            this.panel.callback.onDismiss();
        }
    }

}
