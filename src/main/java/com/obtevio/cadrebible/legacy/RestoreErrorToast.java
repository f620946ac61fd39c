/*
 * Runnable that shows a long toast with the account_restore_failed text followed by the
 * exception's message, using AccountRestore's static context.
 */
package com.obtevio.cadrebible.legacy;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class RestoreErrorToast implements Runnable {
    final RestoreCallback owner;
    private final Exception exc;

    RestoreErrorToast(RestoreCallback owner, Exception exc) {
        this.owner = owner;
        this.exc = exc;
    }

    @Override
    public void run() {
        // A null exception message appears as the word "null".
        String t = AccountRestore.context.getString(R.string.account_restore_failed) + " " + exc.getMessage();
        Toast.makeText(AccountRestore.context, t, Toast.LENGTH_LONG).show();
    }
}
