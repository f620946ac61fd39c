/*
 * Background thread that first clears the DoDriveBackup preference, then, if a Drive account name
 * is stored, waits for the activity's pending task to clear. It then posts a Google Drive sync
 * runnable to the activity's UI handler.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

class DriveSyncContext extends Thread
{
	final MainActivity activity;

	DriveSyncContext(final MainActivity initActivity)
	{
		activity = initActivity;
	}

	@Override
	public void run()
	{
		final SharedPreferences.Editor prefsEdit = Utils.getPreferences().edit();
		prefsEdit.remove("DoDriveBackup");
		prefsEdit.commit();
		if (!Utils.getPreferences().getString("GoogleDriveAccountName", "").equals(""))
		{
			// Wait with doubling delays while the pending task is still set
			int delay = 100;
			while (MainActivity.pendingTask != null && delay < 30000)
			{
				try
				{
					// Doubling before each sleep gives waits of 200, 400 and so on up to 51200 ms,
					// about 102 seconds in all, before the loop stops waiting.
					delay *= 2;
					Thread.sleep(delay);
				}
				catch (final Exception ex) { }
			}

			activity.handler.post(new GoogleDriveSyncRunnable(this));
		}
	}
}
