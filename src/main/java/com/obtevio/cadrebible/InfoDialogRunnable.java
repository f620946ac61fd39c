/*
 * Runs on the UI thread and shows an information dialog whose title and message come from the
 * selection_mode and selection_details strings, with a close button.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;

class InfoDialogRunnable implements Runnable
{
	final BibleWebViewClient owner;

	InfoDialogRunnable(final BibleWebViewClient whenCl)
	{
		owner = whenCl;
	}

	@Override
	public void run()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.selection_mode);
		builder.setMessage(R.string.selection_details);
		builder.setPositiveButton(R.string.close_me, null);
		builder.show();
	}
}
