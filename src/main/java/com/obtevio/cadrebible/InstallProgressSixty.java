/*
 * Sets the install progress fragment to 60 percent; it is posted after the KJV step.
 */
package com.obtevio.cadrebible;

class InstallProgressSixty implements Runnable
{
	final AssetInstallTask owner;

	InstallProgressSixty(final AssetInstallTask ait)
	{
		owner = ait;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setProgress(60);
	}
}
