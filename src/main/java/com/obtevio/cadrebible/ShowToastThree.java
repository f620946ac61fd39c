/*
 * Runs on the UI thread and shows the fetch_modules string resource as a long toast over the
 * client's activity.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class ShowToastThree implements Runnable
{
	final BibleWebViewClient owner;

	ShowToastThree(final BibleWebViewClient whenCl)
	{
		owner = whenCl;
	}

	@Override
	public void run()
	{
		Toast.makeText(owner.activity, R.string.fetch_modules, Toast.LENGTH_LONG).show();
	}
}
