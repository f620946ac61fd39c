/*
 * Handles the share button: it passes the selected text to the listener's onTextAction, or posts
 * an error when the text is null or empty, and then closes the action mode.
 */
package com.obtevio.cadrebible.widget;

import android.view.View;

class ShareTextButtonListener implements View.OnClickListener {

    final SelectionActionModeCallback owner;

    ShareTextButtonListener(SelectionActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        String text = this.owner.webView.getSelectedText();
        // The empty-string check keeps the listener from ever receiving blank text.
        if ((text == null) || ("".equals(text))) {
            this.owner.webView.postError();
        } else {
            this.owner.webView.actionListener.onTextAction(this.owner.webView, text);
        }
        this.owner.webView.finishActionMode();
    }
}
