/*
 * Each test gets a freshly started MainActivity from MainActivityTestCase.startProgram, which this
 * class wraps to record progress screens. The test then works the activity only through clicks,
 * swipes, link taps and dialog buttons. It checks the reference bar, the page HTML and the rows of
 * panel lists. Page loads and history writes finish asynchronously, so every check waits first
 * with pump, pumpUntil or finishBackgroundWork; a check made too early sees the old page.
 */
package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.obtevio.cadrebible.settings.SettingsActivity;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The reading window's jobs, driven from MainActivity as a user would. */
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
				// false means only fragments of this manager are watched, not nested child
				// fragments.
				created.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
					@Override
					public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle s) {
						if (f instanceof ProgressFragment) {
							// Records the id of the container that the fragment's view was added
							// to.
							progressShownIn.add(((View) v.getParent()).getId());
						}
					}
				}, false);
			}
			// Unused lifecycle callbacks, required because the interface has no defaults.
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
		// Exactly one progress screen was shown, and it was in the progressScreen container.
		assertEquals(List.of(R.id.progressScreen), progressShownIn);
		// The container is empty again, so the progress fragment was removed once the install
		// finished.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.progressScreen)).getChildCount());
		// The installed Bible was unpacked as kjv.cdb in the library folder.
		assertTrue(new File(Utils.getLibraryDirectory(), "kjv.cdb").exists());
		assertEquals("Gen 1:1", ((TextView) activity.findViewById(R.id.svMain)).getText().toString());
		assertTrue(page(MainActivity.mainWebView), page(MainActivity.mainWebView).contains("river"));
	}

	@Test
	public void swipesTurnThePageForwardAndBack() throws Exception {
		String first = page(MainActivity.mainWebView);
		swipe(-1);
		// The swipe only asks the page to navigate by loading a javascript URL. The shadow web
		// view runs no script, so the test follows the link itself.
		assertEquals("javascript:window.location='internal://pageforward'", shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
		tapLink("internal://pageforward");
		assertTrue(pumpUntil(() -> "Gen 2:1".equals(reference()), 5000));
		assertTrue(page(MainActivity.mainWebView).contains("A gardener planted seeds"));
		swipe(1);
		assertEquals("javascript:window.location='internal://pageback'", shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
		tapLink("internal://pageback");
		assertTrue(pumpUntil(() -> "Gen 1:1".equals(reference()), 5000));
		// Paging back restores exactly the HTML of the first page.
		assertEquals(first, page(MainActivity.mainWebView));
	}

	@Test
	public void versePickerOpensTheChosenVerse() throws Exception {
		activity.findViewById(R.id.versePickerButton).performClick();
		// Book, then chapter, then verse. Each tap waits for its cell to appear in the grid shown
		// next.
		tapCell("Exod");
		tapCell("2");
		tapCell("3");
		assertTrue(pumpUntil(() -> "Exod 2:3".equals(reference()), 5000));
		// The picker's frame is hidden once a verse has been chosen.
		assertEquals(View.GONE, activity.findViewById(R.id.utilityFrame).getVisibility());
		assertTrue(page(MainActivity.mainWebView).contains("When the work was done"));
	}

	@Test
	public void historyListsWhatWasReadAndClearsOnConfirmation() throws Exception {
		// As a reader does, each page is turned once the one shown has loaded and been recorded.
		finishBackgroundWork();
		tapLink("internal://pageforward");
		finishBackgroundWork();
		tapLink("internal://pageforward");
		assertTrue(pumpUntil(() -> "Gen 3:1".equals(reference()), 5000));
		activity.findViewById(R.id.historyButton).performClick();
		// Three distinct pages give three rows, compared after sorting.
		assertEquals(List.of("KJV Gen 1:1", "KJV Gen 2:1", "KJV Gen 3:1"), historyShown());
		// Here panelButton(0, 2) clears the history once the dialog's positive button confirms it.
		panelButton(0, 2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(List.of(), historyShown());
		// After panelButton(2, 0), a page turn records Exod 1:1, which is the only row because the
		// history was cleared.
		panelButton(2, 0).performClick();
		finishBackgroundWork();
		tapLink("internal://pageforward");
		activity.findViewById(R.id.historyButton).performClick();
		assertEquals(List.of("KJV Exod 1:1"), historyShown());

		// Left by the Back key, a cleared history stays cleared too.
		panelButton(0, 2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the cleared list settle before Back is pressed.
		pump(300);
		activity.onBackPressed();
		finishBackgroundWork();
		tapLink("internal://pageforward");
		activity.findViewById(R.id.historyButton).performClick();
		// Only the page read after Back shows, so none of the earlier rows came back.
		assertEquals(List.of("KJV Exod 2:1"), historyShown());
	}

	@Test
	public void changedFontSizeShowsOnReturnFromSettings() throws Exception {
		// The default font size appears in the page style as 18px.
		assertTrue(page(MainActivity.mainWebView).contains("font: 18px"));
		activity.findViewById(R.id.settingsButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Settings must be started for a result, with request code 100.
		assertEquals(100, started.requestCode);
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		// The font size list stores its choice as an int under the setting's name.
		Utils.getPreferences().edit().putInt("MainFontSize", 24).commit();
		// Delivering RESULT_OK leads the activity to redraw the page with the new size, which
		// pumpUntil waits for.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("font: 24px"), 5000));
	}

	@Test
	public void pageBackAtTheFirstPageKeepsIt() throws Exception {
		String first = page(MainActivity.mainWebView);
		tapLink("internal://pageback");
		// A fixed wait, since no change is expected that could be waited for.
		pump(500);
		assertEquals("Gen 1:1", reference());
		assertEquals(first, page(MainActivity.mainWebView));
		// The progress bar must not stay visible after a page turn that goes nowhere.
		assertEquals(View.GONE, activity.findViewById(R.id.pbMain).getVisibility());
	}

	private String reference() {
		return ((TextView) activity.findViewById(R.id.svMain)).getText().toString();
	}

	/** A horizontal swipe across the main window: -1 leftwards, 1 rightwards. */
	private void swipe(int direction) throws InterruptedException {
		int[] at = new int[2];
		MainActivity.mainWebView.getLocationOnScreen(at);
		int width = MainActivity.mainWebView.getWidth();
		// A leftward swipe starts at 80% of the width and a rightward one at 20%, so the finger
		// stays inside the view.
		float from = at[0] + width * (direction < 0 ? 0.8f : 0.2f);
		float y = at[1] + 100;
		// All events share the down time t, as one gesture requires.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			// Each event comes 20 ms after the last and 20% of the width further on. With a width
			// of 500, a leftward swipe runs through x 400, 300, 200 and 100 from the view's left
			// edge.
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], from + direction * width * 0.2f * i, y, 0);
			MainActivity.mainWebView.dispatchTouchEvent(e);
			// Obtained events are returned to the pool once dispatched.
			e.recycle();
		}
		pump(100);
	}

	/** Taps the cell of the open picker's grid that shows the text. */
	private void tapCell(String text) throws InterruptedException {
		// The text is the failure message and names the cell that never appeared.
		assertTrue(text, pumpUntil(() -> cell(text) != null, 5000));
		cell(text).performClick();
		pump(200);
	}

	private View cell(String text) {
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// When no grid is shown yet, the method returns null instead of throwing.
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			// Only laid-out children are searched, so a cell scrolled out of view is not found.
			if (text.equals(((TextView) grid.getChildAt(i)).getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	/** The rows the open history panel lists, in alphabetical order. */
	private List<String> historyShown() throws InterruptedException {
		// Waits up to 5 seconds for the panel to show, then 300 ms more for its rows to fill.
		pumpUntil(() -> activity.findViewById(R.id.history_expandablelist) != null
				&& activity.findViewById(R.id.history_expandablelist).getVisibility() == View.VISIBLE, 5000);
		pump(300);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.history_expandablelist);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// Child rows are built through the adapter directly, so group headings are left
				// out of the list.
				shown.add(((TextView) adapter.getChildView(g, c, false, null, list)).getText().toString());
			}
		}
		// Rows are newest first by the second; those read within one second keep their order.
		Collections.sort(shown);
		return shown;
	}
}
