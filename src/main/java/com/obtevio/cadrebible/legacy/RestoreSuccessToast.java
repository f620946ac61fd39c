package com.obtevio.cadrebible.legacy;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

/**
 * Toast shown once the account's backup has been downloaded and its restore started.
 */
class RestoreSuccessToast implements Runnable {
    RestoreSuccessToast() {
    }

    @Override
    public void run() {
        String t = AccountRestore.context.getString(R.string.account_restored);
        Toast.makeText(AccountRestore.context, t, Toast.LENGTH_LONG).show();
    }
}
