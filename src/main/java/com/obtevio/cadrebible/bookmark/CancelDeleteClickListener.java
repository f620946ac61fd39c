/*
 * Handles a declined deletion by calling onCancelled on the listener reached through the parent's
 * dialog, and skips the call when no listener is set. It only notifies and changes no data.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;

class CancelDeleteClickListener implements DialogInterface.OnClickListener {
	final CategoryDeleteClickListener parent;
	
	CancelDeleteClickListener(CategoryDeleteClickListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		//Deletion cancelled
		if (parent.dialog.listener != null) {
			parent.dialog.listener.onCancelled();
		}
	}
	
}
