/*
 * Runs on the UI thread and puts the fresh_start string into the progress fragment as the first
 * status of an install.
 */
package com.obtevio.cadrebible;

class InstallStartStatusUpdate implements Runnable
{
	final AssetInstallTask owner;

	InstallStartStatusUpdate(final AssetInstallTask ait)
	{
		owner = ait;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setStatusText(owner.activity.getString(R.string.fresh_start));
	}
}
