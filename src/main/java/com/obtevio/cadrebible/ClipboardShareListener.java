/*
 * Handles the clipboard button: strips the "\n#ScriptureReader" line from the action-mode text,
 * posts the result through MainActivity and then closes the shared action mode.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ClipboardShareListener implements View.OnClickListener {
    final ReferenceActionModeCallback owner;

    ClipboardShareListener(ReferenceActionModeCallback referenceActionModeCallback) {
        owner = referenceActionModeCallback;
    }

    @Override
    public void onClick(View v) {
        String out = owner.text.replace("\n#ScriptureReader", "");

        // Texts longer than 140 characters are posted differently
        if (out.length() > 140) {
            MainActivity.postLongText(owner.activity, out);
        } else {
            MainActivity.postText(owner.activity, out);
        }
        if (MainActivity.actionMode != null) MainActivity.actionMode.finish();
    }
}
