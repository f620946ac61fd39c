/*
 * Builds and shows an alert dialog with the stored title and message and one OK button; its null
 * listener means the button only dismisses the dialog.
 */
package com.obtevio.cadrebible.backup;

import android.app.AlertDialog;

import com.obtevio.cadrebible.R;

class DialogRunnable implements Runnable {
	private final String title;
	private final String message;
	final EvernoteSync agent;
	
	DialogRunnable(EvernoteSync value, String msgTitle, String msgBody) {
		agent = value;
		title = msgTitle;
		message = msgBody;
	}
	
	@Override
	public void run() {
        // The dialog is built on the agent's context, and Android shows dialogs only from the main
        // thread, so run() has to be called there.
        AlertDialog.Builder alert = new AlertDialog.Builder(agent.context);
        alert.setTitle(title);
        alert.setMessage(message);

        alert.setPositiveButton(R.string.ok, null);
        alert.show();
	}
}
