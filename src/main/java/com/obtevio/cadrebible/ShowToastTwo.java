/*
 * Runs on the UI thread and shows the must_be_connected_lesson string resource as a long toast
 * over the client's activity.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class ShowToastTwo implements Runnable
{
	final BibleWebViewClient owner;

	ShowToastTwo(final BibleWebViewClient whenCl)
	{
		owner = whenCl;
	}

	@Override
	public void run()
	{
		Toast.makeText(owner.activity, R.string.must_be_connected_lesson, Toast.LENGTH_LONG).show();
	}
}
