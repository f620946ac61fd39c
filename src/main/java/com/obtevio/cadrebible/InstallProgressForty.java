/*
 * Sets the install progress fragment to 40 percent; it is posted after the chronology step.
 */
package com.obtevio.cadrebible;

class InstallProgressForty implements Runnable
{
	final AssetInstallTask owner;

	InstallProgressForty(final AssetInstallTask ait)
	{
		owner = ait;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setProgress(40);
	}
}
