/*
 * Copies the app's bundled data files into the library directory on a background thread and shows
 * their progress in a ProgressFragment. onPreExecute runs on the UI thread: it creates the handler
 * and adds the fragment. installAssets then copies each missing file and posts small runnables to
 * that handler, which update the fragment's text and percentage. onPostExecute removes the
 * fragment, marks the task finished and, unless clearShowPending was called first, tells the
 * activity that the assets are installed.
 */
package com.obtevio.cadrebible;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;

class AssetInstallTask extends AsyncTask<Void, Float, Void>
{
	/**
	 * Created in onPreExecute on the UI thread, so runnables posted from the background thread run
	 * on the UI thread, where the fragment can be changed.
	 */
	private Handler handler;
	private boolean finished;
	/**
	 * Set true at start; while it stays true, finishing the install calls
	 * activity.onAssetsInstalled once and then clears it.
	 */
	private boolean showPending;
	/**
	 * Read by every posted status and progress runnable, so it must exist before installAssets
	 * posts anything.
	 */
	ProgressFragment progressFragment;

	final MainActivity activity;

	AssetInstallTask(final MainActivity context)
	{
		activity = context;
	}

	/**
	 * Reached through onPostExecute on the UI thread, also after an install that stopped on an
	 * exception.
	 */
	protected void onInstallFinished(final Void result)
	{
		super.onPostExecute(result);

		try
		{
			final FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
			trans.remove(progressFragment);
			trans.commit();
		}
		catch (final Exception ex)
		{
		}

		// Set even when removing the fragment threw, because the catch above swallows that
		// failure.
		finished = true;
		if (showPending)
		{
			activity.onAssetsInstalled();
			showPending = false;
		}
	}

	protected boolean isFinished()
	{
		return finished;
	}

	protected void markFinished()
	{
		finished = true;
	}

	/**
	 * Lets the activity suppress the onAssetsInstalled callback, for example when it already
	 * handles the finished state itself.
	 */
	protected void clearShowPending()
	{
		showPending = false;
	}

	/**
	 * Each file is copied only if it is absent, so a repeated run does little work. The percentage
	 * steps are 20, 40, 60, 80 and 100. Any exception is logged and skips all remaining steps, but
	 * null is still returned, so onPostExecute still runs.
	 */
	protected Void installAssets(final Void... params)
	{
		Thread.currentThread().setName("AssetInstaller");
		final String base = activity.getString(R.string.installing_asset);
		try
		{
			handler.post(new InstallStartStatusUpdate(this));

			final File catalogue = new File(Utils.getLibraryDirectory() + File.separator
					+ "CadreBibleCatalogue.xml");
			if (!catalogue.exists())
			{
				handler.post(new CatalogueStatusUpdate(this, base));
				Utils.copyAssetToStorage("CadreBibleCatalogue.xml", null);
			}
			handler.post(new InstallProgressStart(this));

			int chronConfigRevision = 0;
			final SharedPreferences pref = Utils.getPreferences();
			if (pref != null)
			{
				chronConfigRevision = pref.getInt("ChronologyDbRevision", 0);
			}

			final File chronology = new File(Utils.getLibraryDirectory() + File.separator
					+ "Chronology.cdb");
			// The chronology is recopied when the file is missing or the stored revision is below
			// 2, such as 0 on a fresh install.
			if (!chronology.exists() || chronConfigRevision == 0
					|| chronConfigRevision < 2)
			{
				handler.post(new ChronologyStatusUpdate(this, base));
				if (pref != null)
				{
					final SharedPreferences.Editor ed = pref.edit();
					ed.putInt("ChronologyDbRevision", 2);
					ed.commit();
				}
				Utils.copyAssetToStorage("Chronology.zip", null);
			}
			handler.post(new InstallProgressForty(this));

			final File kjv = new File(Utils.getLibraryDirectory() + File.separator
					+ "kjv.cdb");
			if (!kjv.exists())
			{
				handler.post(new KjvStatusUpdate(this, base));
				Utils.copyAssetToStorage("kjv.zip", null);
			}
			handler.post(new InstallProgressSixty(this));

			final File commentary = new File(Utils.getLibraryDirectory() + File.separator
					+ "mhcc.cdb");
			if (!commentary.exists())
			{
				handler.post(new MhccStatusUpdate(this, base));
				Utils.copyAssetToStorage("mhcc.zip", null);
			}
			handler.post(new InstallProgressEighty(this));

			final File profile = new File(Utils.getLibraryDirectory() + File.separator
					+ "PersonalData.cdb");
			if (!profile.exists())
			{
				handler.post(new PersonalDataStatusUpdate(this, base));
				// Store instances are disabled around the copy and enabled again afterwards, so
				// none are in use while the file is replaced.
				PersonalDataStore.disableInstances();
				Utils.copyAssetToStorage("PersonalData.zip", null);
				PersonalDataStore.enableInstances();
			}
			handler.post(new InstallProgressFull(this));
		}
		catch (final Exception e)
		{
			Log.e("MainActivity", "Unable to complete asset installation", e);
		}
		return null;
	}

	@Override
	protected Void doInBackground(final Void... params)
	{
		return installAssets(params);
	}

	@Override
	protected void onPostExecute(final Void params)
	{
		onInstallFinished(params);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// Resetting both flags here lets the same outcome logic apply to a fresh run.
		finished = false;
		showPending = true;
		handler = new Handler();

		try
		{
			// Any failure while adding the fragment is ignored, so the install still runs without
			// a visible progress screen.
			progressFragment = new ProgressFragment();
			final FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
			trans.add(R.id.progressScreen, progressFragment);
			trans.addToBackStack(null);
			trans.commit();
		}
		catch (final Exception ex)
		{
		}
	}
}
