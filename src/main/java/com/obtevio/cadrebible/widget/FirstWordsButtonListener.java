/*
 * Handles the first word-based toolbar button. It fetches the selected words as Annotation objects
 * and passes them to the listener's onWordsHighlighted, or posts an error when none are found.
 */
package com.obtevio.cadrebible.widget;

import android.view.View;

import com.obtevio.cadrebible.book.Annotation;

class FirstWordsButtonListener implements View.OnClickListener {

    final SelectionActionModeCallback owner;

    FirstWordsButtonListener(SelectionActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Annotation[] words = this.owner.webView.getSelectedWords();
        // An empty array is treated like null, so the listener never receives zero words.
        if ((words == null) || (words.length == 0)) {
            this.owner.webView.postError();
        } else {
            this.owner.webView.actionListener
                    .onWordsHighlighted(this.owner.webView, words);
        }
        this.owner.webView.finishActionMode();
    }
}
