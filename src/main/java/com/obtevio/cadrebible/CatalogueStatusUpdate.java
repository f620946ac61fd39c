/*
 * Runs on the UI thread and shows the installing message in the install progress fragment, with
 * each %s replaced by the catalogue's display name.
 */
package com.obtevio.cadrebible;

class CatalogueStatusUpdate implements Runnable
{
	final AssetInstallTask owner;
	private final String message;

	CatalogueStatusUpdate(final AssetInstallTask ait, final String msg)
	{
		owner = ait;
		message = msg;
	}

	@Override
	public void run()
	{
		owner.progressFragment.setStatusText(
				message.replace("%s", "CadreBible Catalogue"));
	}
}
