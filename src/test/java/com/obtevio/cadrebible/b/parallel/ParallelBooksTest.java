/*
 * Works the parallel books panel opened from the tools menu. The chosen books are read from the
 * ParallelBooks preference, a list of ids in display order with a comma after each. The first test
 * checks that opening with one book is refused, that checking the second row adds it, that a drag
 * on the row's right edge moves it first, and that the page then shows that book's text before the
 * Bible's. The second test gets the parallel book directly, with no books chosen.
 */
package com.obtevio.cadrebible.b.parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obtevio.cadrebible.MainActivityTestCase;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Parallel books as a user chooses them from the tools menu: one book alone is refused, a second
 * one checked shows both side by side, and dragging a row reorders them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParallelBooksTest extends MainActivityTestCase {

	@Test
	public void chooseTwoAndSeeBoth() throws Exception {
		openPanel();
		ListView list = (ListView) activity.findViewById(R.id.parallelListView);
		// Only the main window's Bible is marked: opening is refused with a notice.
		panelButton(2, 0).performClick();
		pump(300);
		assertEquals(activity.getString(R.string.parallel_unavailable_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		openPanel();
		// The list is looked up again after the panel is reopened rather than the earlier view
		// being reused.
		list = (ListView) activity.findViewById(R.id.parallelListView);
		((CheckBox) list.getChildAt(1).findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_check)).performClick();
		// The ids follow the rows' order, and each one ends with a comma.
		assertEquals("kjv,mhcc,", Utils.getPreferences().getString("ParallelBooks", null));

		// The commentary's row is dragged by its grip side above the Bible's.
		int x = list.getWidth() - 5;
		int from = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2;
		// The drop point is 2 pixels into the first row, so the dragged row lands above it.
		int to = list.getChildAt(0).getTop() + 2;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, to, 0));
		assertEquals("mhcc,kjv,", Utils.getPreferences().getString("ParallelBooks", null));

		panelButton(2, 0).performClick();
		assertTrue(pumpUntil(() -> page(activity.findViewById(R.id.mainBrowser)).contains("MHCC"), 10000));
		String shown = page(activity.findViewById(R.id.mainBrowser));
		// Checks the order on the page: the first index of the moved book's text comes before the
		// first index of the Bible's.
		assertTrue(shown.indexOf("This sample note sums up") >= 0
				&& shown.indexOf("This sample note sums up") < shown.indexOf("At first the valley"));
	}

	@Test
	public void parallelBookWithNoBooksChosenFindsAndShowsNone() throws Exception {
		// The ParallelBooks setting is still empty, as on a fresh install.
		BaseBook parallel = BookFactory.getInstance().getBook("_parallel_");
		assertEquals(0, parallel.search("valley", 0, 10).getCount());
		// Formatting with nothing chosen still has to return a page, only without the Bible's
		// text.
		String shown = parallel.formatPassage(parallel.getCurrentPassage(), "Main", 480, 640, true, true, null, null);
		assertFalse(shown.contains("At first the valley"));
	}

	private void openPanel() throws InterruptedException {
		pickTool(0);
		// Waits for both rows to be laid out, so that getChildAt can reach them.
		assertTrue(pumpUntil(() -> activity.findViewById(R.id.parallelListView) != null
				&& ((ListView) activity.findViewById(R.id.parallelListView)).getChildCount() == 2, 10000));
	}
}
