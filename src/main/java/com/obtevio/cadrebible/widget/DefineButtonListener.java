/*
 * Handles the define button: it makes the page navigate to an internal define URL built from the
 * selected text, or posts an error when nothing is selected, and then closes the action mode.
 */
package com.obtevio.cadrebible.widget;

import android.view.View;

class DefineButtonListener implements View.OnClickListener {

    final SelectionActionModeCallback owner;

    DefineButtonListener(SelectionActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        String text = this.owner.webView.getSelectedText();
        if ((text == null) || ("".equals(text))) {
            this.owner.webView.postError();
        } else {
            // The text goes inside a single-quoted JavaScript string, so backslashes are doubled
            // before quotes are escaped; it's becomes it\'s.
            this.owner.webView.loadUrl("javascript:window.location='internal://define?0&0&"
                    + text.replace("\\", "\\\\").replace("'", "\\'") + "'");
        }
        this.owner.webView.finishActionMode();
    }
}
