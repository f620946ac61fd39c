/*
 * Runs on the UI thread and shows a long toast built from the fetch_error string, the exception's
 * message and the line number of its top stack frame.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class ErrorToastRunnable implements Runnable
{
	final BibleWebViewClient owner;
	private final Exception error;

	ErrorToastRunnable(final BibleWebViewClient whenr, final Exception exc)
	{
		owner = whenr;
		error = exc;
	}

	@Override
	public void run()
	{
		// This reads element 0 of the stack trace, so the exception must carry at least one frame.
		final String msg = owner.activity.getString(R.string.fetch_error) + " Error is: "
				+ error.getMessage() + " at line " + error.getStackTrace()[0].getLineNumber();
		Toast.makeText(owner.activity, msg, Toast.LENGTH_LONG).show();
	}
}
