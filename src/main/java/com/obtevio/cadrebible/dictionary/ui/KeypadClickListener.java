/*
 * Types into the entry-number field by replaying the key code stored on the pressed button.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.view.KeyEvent;
import android.view.View;

class KeypadClickListener implements View.OnClickListener {
	final DictionaryToolbar toolbar;
	
	KeypadClickListener(DictionaryToolbar bar) {
		this.toolbar = bar;
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View btn) {
		KeyEvent ke;

		// A down event alone is enough for the EditText to insert the digit or, for KEYCODE_DEL,
		// delete one character.
		ke = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, ((Integer)btn.getTag()).intValue(), 0, 0);
		this.toolbar.queryField.dispatchKeyEvent(ke);
	}
}
