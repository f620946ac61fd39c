/*
 * Runs on the UI thread and shows the installing message in the progress fragment, with each %s
 * replaced by the personal data database's display name.
 */
package com.obtevio.cadrebible;

class PersonalDataStatusUpdate implements Runnable
{
	final AssetInstallTask owner;
	private final String message;

	PersonalDataStatusUpdate(final AssetInstallTask ait, final String format)
	{
		owner = ait;
		message = format;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setStatusText(
				message.replace("%s", "Personal Data Database"));
	}
}
