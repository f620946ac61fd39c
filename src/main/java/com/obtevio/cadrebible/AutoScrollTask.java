/*
 * Scrolls the main web view down one pixel per run and, while auto scrolling is on, reposts itself
 * on the activity handler to form a timed loop.
 */
package com.obtevio.cadrebible;

import com.obtevio.cadrebible.util.Utils;

class AutoScrollTask implements Runnable
{
	final AutoScrollToggleClickListener owner;

	AutoScrollTask(final AutoScrollToggleClickListener asTCL)
	{
		owner = asTCL;
	}

	@Override
	public void run()
	{
		final int speed = Utils.getPreferences().getInt("AutoScrollSpeed", Utils.getIntSetting("AutoScrollSpeed"));
		if (speed > 0)
		{
			MainActivity.mainWebView.scrollBy(0, 1);

			if (MainActivity.autoScrolling)
			{
				// The delay is 240 divided by speed in whole milliseconds: speed 4 gives 60 ms per
				// pixel, and any speed above 240 gives 0.
				owner.activity.handler.postDelayed(this, 240 / speed);
			}
		}
		else if (MainActivity.autoScrolling)
		{
			// A speed of zero or below scrolls nothing but keeps polling every 16 ms, so a later
			// speed change still takes effect.
			owner.activity.handler.postDelayed(this, 16);
		}
	}
}
