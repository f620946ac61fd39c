/*
 * Runnable for posting to a handler that, when run, asks the owning listener's activity to refresh
 * its content.
 */
package com.obtevio.cadrebible;

class ContentRefreshTask implements Runnable
{
	final AutoScrollToggleClickListener owner;

	ContentRefreshTask(final AutoScrollToggleClickListener asTCL)
	{
		owner = asTCL;
	}

	@Override
	public void run()
	{
		owner.activity.refreshContent();
	}
}
