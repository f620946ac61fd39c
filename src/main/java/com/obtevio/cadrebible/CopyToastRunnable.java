/*
 * Runnable that CopyClickListener posts to the activity handler; it shows the long
 * copy-confirmation toast, using the listener's selection activity as context.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class CopyToastRunnable implements Runnable
{
    final CopyClickListener parent;

    CopyToastRunnable(CopyClickListener copyClickListener)
    {
        this.parent = copyClickListener;
    }

    @Override
    public void run()
    {
        Toast.makeText(parent.selection.activity, R.string.alert_copy, Toast.LENGTH_LONG).show();
    }
}
