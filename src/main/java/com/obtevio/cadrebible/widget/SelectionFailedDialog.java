/*
 * Runnable that builds and shows an alert dialog in the web view's context. The dialog says the
 * selected words could not be used and suggests selecting within one verse. Because it creates and
 * shows a dialog, it must run on the UI thread.
 */
package com.obtevio.cadrebible.widget;

import android.app.AlertDialog;

class SelectionFailedDialog implements Runnable {

    final BTWebView webView;

    SelectionFailedDialog(BTWebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        AlertDialog alertDialog = new AlertDialog.Builder(webView.getContext()).create();
        alertDialog.setTitle("Selection Failed");
        alertDialog
                .setMessage("Unable to work with the selected words. If you have selected words " +
                        "across several verses please try again by selecting within a single verse.");
        alertDialog.show();
    }
}
