/*
 * Shows a long toast from a string resource, reaching the activity through the listener's parent
 * runner.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class ConfirmToastRunner implements Runnable {
    final ConfirmClickListener parent;

    ConfirmToastRunner(final ConfirmClickListener confirmClickListener) {
        parent = confirmClickListener;
    }

    @Override
    public void run() {
        final Toast toast = Toast.makeText(parent.parent.activity,
                2131165469, Toast.LENGTH_LONG);
        toast.show();
    }
}
