/*
 * Button listener that opens the selection's actions popup anchored to the clicked view, or closes
 * it if it is already showing.
 */
package com.obtevio.cadrebible;

import android.view.View;

class MoreMenuClickListener implements View.OnClickListener
{
    final SelectionActionModeCallback selection;

    MoreMenuClickListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public void onClick(View v)
    {
        selection.togglePopup(v);
    }
}
