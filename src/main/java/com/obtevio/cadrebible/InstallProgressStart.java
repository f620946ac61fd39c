/*
 * Sets the install progress fragment to 20 percent; it is posted once the catalogue step is done.
 */
package com.obtevio.cadrebible;

class InstallProgressStart implements Runnable
{
	final AssetInstallTask owner;

	InstallProgressStart(final AssetInstallTask ait)
	{
		owner = ait;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setProgress(20);
	}
}
