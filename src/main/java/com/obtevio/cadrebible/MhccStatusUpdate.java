/*
 * Runs on the UI thread and shows the installing message in the progress fragment, with each %s
 * replaced by the commentary's display name.
 */
package com.obtevio.cadrebible;

class MhccStatusUpdate implements Runnable
{
	final AssetInstallTask owner;
	private final String message;

	MhccStatusUpdate(final AssetInstallTask ait, final String format)
	{
		owner = ait;
		message = format;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setStatusText(
				message.replace("%s", "Matthew Hentry's Concise Commentary"));
	}
}
