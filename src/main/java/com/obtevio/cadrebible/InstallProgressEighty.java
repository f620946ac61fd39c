/*
 * Sets the install progress fragment to 80 percent; it is posted after the commentary step.
 */
package com.obtevio.cadrebible;

class InstallProgressEighty implements Runnable
{
	final AssetInstallTask owner;

	InstallProgressEighty(final AssetInstallTask ait)
	{
		owner = ait;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setProgress(80);
	}
}
