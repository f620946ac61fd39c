/*
 * Posted to the activity handler after a copy from the action menu; when run, it shows the long
 * copy-confirmation toast on that handler's thread.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class CopiedToastRunnable implements Runnable
{
    final SelectionActionModeCallback selection;

    CopiedToastRunnable(SelectionActionModeCallback sa)
    {
        this.selection = sa;
    }

    @Override
    public void run()
    {
        Toast.makeText(selection.activity, R.string.alert_copy, Toast.LENGTH_LONG).show();
    }
}
