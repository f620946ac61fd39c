/*
 * Confirm action for clearing history: removes the stored history for the panel's current view
 * mode and reloads the panel.
 */
package com.obtevio.cadrebible.browser;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

class ClearHistoryConfirmListener implements DialogInterface.OnClickListener {
	final ClearHistoryListener listener;

	ClearHistoryConfirmListener(ClearHistoryListener clearHistoryListener) {
		this.listener = clearHistoryListener;
	}

	public void onClick(DialogInterface dialog, int which) {
		String prefName = null;
		// viewMode 1 maps to MainHistory and any other value to SplitHistory, the same choice
		// HistoryAdapter makes when loading.
		if (listener.owner.viewMode == 1) {
			prefName = "MainHistory";
		} else {
			prefName = "SplitHistory";
		}
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.remove(prefName);
		// commit writes synchronously, so the removal is in place before reloadHistory's thread
		// reads preferences.
		editor.commit();
		listener.owner.reloadHistory();
	}
}
