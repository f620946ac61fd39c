/*
 * Shows the long processing toast with the owner's context; synchronize posts it to the main
 * handler.
 */
package com.obtevio.cadrebible.backup;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class ShowToastTask implements Runnable {
	final EvernoteSync owner;
	ShowToastTask(EvernoteSync owner) {
		this.owner = owner;
	}
	
	public void run() {
		Toast.makeText(owner.context, R.string.evernote_processing, Toast.LENGTH_LONG).show();
	}
}
