/*
 * Sets the install progress fragment to 100 percent; it is posted after the personal data step.
 */
package com.obtevio.cadrebible;

class InstallProgressFull implements Runnable
{
	final AssetInstallTask owner;

	InstallProgressFull(final AssetInstallTask ait)
	{
		owner = ait;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setProgress(100);
	}
}
