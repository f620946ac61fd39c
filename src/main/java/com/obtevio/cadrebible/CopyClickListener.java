/*
 * Copies the selected verses as plain text to the system clipboard. It then posts a confirmation
 * toast through the activity handler and clears the selection with clearjustSelected(true).
 */
package com.obtevio.cadrebible;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

class CopyClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    CopyClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        selection.mergeSelections();
        // An exception from the clipboard or from building the text is swallowed, so the toast and
        // the clearing are skipped for that click.
        try
        {
            ClipboardManager clipboard = (ClipboardManager) selection.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            String verses = selection.activity.buildShareText(true);
            clipboard.setPrimaryClip(ClipData.newPlainText("cadrebible", verses));
            selection.activity.handler.post(new CopyToastRunnable(this));
            selection.activity.clearjustSelected(true);
        }
        catch (Exception ex)
        {
            //Do Nothing..
        }
    }
}
