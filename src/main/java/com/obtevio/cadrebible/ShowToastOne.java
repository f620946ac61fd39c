/*
 * Runs on the UI thread and shows the comp_me_first string resource as a long toast over the
 * client's activity.
 */
package com.obtevio.cadrebible;

import android.widget.Toast;

class ShowToastOne implements Runnable
{
	final BibleWebViewClient owner;

	ShowToastOne(final BibleWebViewClient whenCl)
	{
		owner = whenCl;
	}

	@Override
	public void run()
	{
		Toast.makeText(owner.activity, R.string.comp_me_first, Toast.LENGTH_LONG).show();
	}
}
