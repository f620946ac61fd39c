package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The reading window's jobs (issue 5), driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainActivityTestCase {
	/** Ids of the containers that showed a progress screen while the program started. */
	private final List<Integer> progressShownIn = new ArrayList<Integer>();

	@Before
	@Override
	public void startProgram() throws Exception {
		// Watches the fragments of the activity being created, so the install's progress screen is seen.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity created, Bundle state) {
				created.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
					@Override
					public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle s) {
						if (f instanceof ProgressFragment) {
							progressShownIn.add(((View) v.getParent()).getId());
						}
					}
				}, false);
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle s) {}
			public void onActivityDestroyed(Activity a) {}
		});
		super.startProgram();
	}

	@Test
	public void firstStartInstallsTheLibraryAndShowsThePassage() throws Exception {
		assertEquals(List.of(R.id.progressScreen), progressShownIn);
		assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.progressScreen)).getChildCount());
		assertTrue(new java.io.File(com.obtevio.cadrebible.util.Utils.getLibraryDirectory(), "kjv.cdb").exists());
		assertEquals("Gen 1:1", ((TextView) activity.findViewById(R.id.svMain)).getText().toString());
		assertTrue(page(MainActivity.mainWebView), page(MainActivity.mainWebView).contains("river"));
	}
}
