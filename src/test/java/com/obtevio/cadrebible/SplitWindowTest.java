/*
 * Walks the split window through one session. Each step relies on the state the step before it
 * left. The window is opened from the divider after a dialog, switched to the KJV Bible from the
 * library panel, moved along with the main window once WindowsSync is set, resized by a drag, and
 * closed, which stores SplitShowWindow as false. row and find search the view tree for the
 * clickable row that shows a given text.
 */
package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The split window as a user works it: the divider opens it, its book name chooses its book in the
 * library, the main window leads it when the windows are synced, a drag of the divider resizes the
 * two, and a tap on the divider closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitWindowTest extends MainActivityTestCase {

	@Test
	public void openFillSyncResizeAndClose() throws Exception {
		View split = activity.findViewById(R.id.splitWindow);
		View divider = activity.findViewById(R.id.splitDivider);
		divider.performClick();
		// The divider's first tap shows a dialog; its positive button opens the window.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> page(MainActivity.splitWebView) != null, 10000));
		assertEquals(View.VISIBLE, split.getVisibility());
		// The window first shows a page that is not the Bible, checked by its text so that the
		// change of book below can be seen.
		assertTrue(page(MainActivity.splitWebView).contains("This sample note sums up"));

		// The split window's book name opens the library for that window; the Bible is chosen.
		activity.findViewById(R.id.splitBookName).performClick();
		// The library fills the utility frame only after loading, so the wait is for the KJV row
		// to appear.
		assertTrue(pumpUntil(() -> row(activity.findViewById(R.id.utilityFrame), "KJV") != null, 10000));
		row(activity.findViewById(R.id.utilityFrame), "KJV").performClick();
		assertTrue(pumpUntil(() -> page(MainActivity.splitWebView).contains("At first the valley"), 10000));

		// Synced windows: the main window's new top verse is shown in the split window too.
		Utils.getPreferences().edit().putInt("WindowsSync", 1).commit();
		// The topreference link sets the main window's top verse; the split window follows it
		// because WindowsSync was set just before.
		tapLink("internal://topreference?kjv:1:1:2:1");
		assertTrue(pumpUntil(() -> page(MainActivity.splitWebView).contains("A gardener planted seeds"), 10000));

		// Dragging the divider down gives the main window the room above the finger.
		divider.draw(new Canvas(Bitmap.createBitmap(480, 40, Bitmap.Config.ARGB_8888)));
		View main = activity.findViewById(R.id.mainWindow);
		int[] origin = new int[2];
		// The main window's screen origin is needed because its new height is the finger's y minus
		// the window's top.
		main.getLocationOnScreen(origin);
		long now = SystemClock.uptimeMillis();
		divider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
		divider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300, 0));
		// Example: with the main window's top at 60, a move to y 300 gives it a height of 240.
		assertEquals(300 - origin[1], main.getLayoutParams().height);
		divider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300, 0));
		// A short drag that ends with the finger still on the divider is no tap: the window stays open.
		divider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
		divider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
		// The looper is run so that a tap, had one been seen, would have closed the window before
		// the check.
		pump(200);
		assertEquals(View.VISIBLE, split.getVisibility());

		// A plain click counts as a tap. The preference is read with a default of true, so false
		// proves the setting was written.
		divider.performClick();
		assertEquals(View.GONE, split.getVisibility());
		assertFalse(Utils.getPreferences().getBoolean("SplitShowWindow", true));
	}

	/** The row of a list that shows the text, or null. */
	private static View row(View view, String text) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.hasOnClickListeners() && find(child, text)) {
					return child;
				}
				View found = row(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * True when the view or any of its descendants is a TextView with exactly this text; any other
	 * leaf gives false.
	 */
	private static boolean find(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (find(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
