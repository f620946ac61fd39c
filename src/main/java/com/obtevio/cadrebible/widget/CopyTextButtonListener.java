/*
 * Handles the copy button on the selection toolbar. It reads the web view's selected text and puts
 * it on the system clipboard as a plain-text clip, or posts an error when the selection is null or
 * empty.
 */
package com.obtevio.cadrebible.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

class CopyTextButtonListener implements View.OnClickListener {

    final SelectionActionModeCallback owner;

    CopyTextButtonListener(SelectionActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        String text = this.owner.webView.getSelectedText();
        if ((text == null) || ("".equals(text))) {
            this.owner.webView.postError();
        } else {
            ClipboardManager cm =
                    (ClipboardManager) this.owner.webView.getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
            // The first argument is only the clip's user-visible label; the clipboard content is
            // the selected text.
            ClipData clip = ClipData.newPlainText("cadrebible", text);
            cm.setPrimaryClip(clip);
        }
        // Runs on both branches, so the toolbar closes even after an error is posted.
        this.owner.webView.finishActionMode();
    }
}
