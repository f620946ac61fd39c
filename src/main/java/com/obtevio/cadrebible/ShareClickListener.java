/*
 * Popup share action: merges the selection, builds the share text, opens the share menu and clears
 * the selection, then dismisses the popup and nulls it so togglePopup starts fresh.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ShareClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    ShareClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        selection.mergeSelections();
        String shareBody = selection.activity.buildShareText(true);
        selection.activity.showShareMenu(shareBody);
        selection.activity.clearjustSelected(true);
        selection.popup.dismiss();
        selection.popup = null;
    }
}
