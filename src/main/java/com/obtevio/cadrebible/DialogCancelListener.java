/*
 * Cancel listener for dialogs tied to a selection callback; onCancel has an empty body, so
 * cancelling changes no state here.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
    final SelectionActionModeCallback selection;

    DialogCancelListener(SelectionActionModeCallback sa)
    {
        this.selection = sa;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
    }
}
