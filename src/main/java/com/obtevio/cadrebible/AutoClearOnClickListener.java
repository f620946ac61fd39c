/*
 * Handles the dialog button that turns automatic clearing of the verse selection on. It always
 * sets the activity flag for the current session, and only when the checkbox is ticked it also
 * stores 1 under AutoClearSelection.
 */
package com.obtevio.cadrebible;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.obtevio.cadrebible.util.Utils;

class AutoClearOnClickListener implements DialogInterface.OnClickListener
{
    final SelectionActionModeCallback selection;
    private final CheckBox            checkBox;

    AutoClearOnClickListener(SelectionActionModeCallback sa, CheckBox cb)
    {
        this.selection = sa;
        this.checkBox = cb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        selection.activity.autoClearSelection = true;
        if (this.checkBox.isChecked())
        {
            // commit writes the value synchronously; 1 here pairs with the 0 that
            // AutoClearOffClickListener stores under the same key.
            SharedPreferences.Editor ed = Utils.getPreferences().edit();
            ed.putInt("AutoClearSelection", 1);
            ed.commit();
        }
    }
}
