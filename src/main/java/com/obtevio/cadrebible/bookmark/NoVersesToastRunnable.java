/*
 * Shows a long no-verses-selected toast in the editor's context; NoVersesClickListener posts it to
 * the editor's handler.
 */
package com.obtevio.cadrebible.bookmark;

import android.widget.Toast;

import com.obtevio.cadrebible.R;

class NoVersesToastRunnable implements Runnable {
	
	final NoVersesClickListener clickListener;
	
	NoVersesToastRunnable(NoVersesClickListener n) {
		clickListener = n;
	}
	
	@Override
	public void run() {
		Toast.makeText(clickListener.editor.context, R.string.text_no_verses_selected, Toast.LENGTH_LONG).show();
	}
}
