/*
 * Shows a one-button dialog from string resources after a failed login, reaching the activity
 * through the OAuth thread that posted it.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class TwitterLoginErrorRunner implements Runnable {
    final TwitterOAuthThread parent;

    TwitterLoginErrorRunner(final TwitterOAuthThread twitterOAuthThread) {
        parent = twitterOAuthThread;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent.activity);
        builder.setTitle(2131165446);
        builder.setMessage(2131165447);
        builder.setPositiveButton(2131165600, null);
        builder.show();
    }
}
