/*
 * Shows the KJV installing message. Because it is posted after the 40 percent step, the bar reads
 * 25 while the archive copies and then 60.
 */
package com.obtevio.cadrebible;

class KjvStatusUpdate implements Runnable
{
	final AssetInstallTask owner;
	private final String message;

	KjvStatusUpdate(final AssetInstallTask ait, final String format)
	{
		owner = ait;
		message = format;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setProgress(25);
		owner.progressFragment.setStatusText(
				message.replace("%s", "King James Version"));
	}
}
