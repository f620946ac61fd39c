/*
 * Shows a plain dialog without an icon, whose title, message and single dismissing button come
 * from string resources.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class InfoDialogRunner implements Runnable {
    final MainActivity activity;

    InfoDialogRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(2131165438);
        builder.setMessage(2131165437);
        builder.setPositiveButton(2131165600, null);
        builder.show();
    }
}
