package com.obtevio.cadrebible;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class I7AScratchTest extends MainActivityTestCase {
	static int count(View v) {
		int n = 1;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i));
		return n;
	}
	@Test
	public void scratch() throws Exception {
		for (int item = 1; item < 10; item++) {
			try {
				activity.findViewById(R.id.toolsButton).performClick();
				PopupWindow pw = shadowOf(app).getLatestPopupWindow();
				((ViewGroup) pw.getContentView()).getChildAt(item).performClick();
				pump(1500);
				System.out.println("ITEM " + item + " frame vis=" + activity.findViewById(R.id.utilityFrame).getVisibility() + " views=" + count(activity.findViewById(R.id.utilityFrame))
					+ " panel=" + activity.currentPanel + " toast=" + ShadowToast.getTextOfLatestToast()
					+ " tts=" + activity.findViewById(R.id.ttsToolbar).getVisibility() + " scroll=" + activity.findViewById(R.id.scroll_toolbar_container).getVisibility());
			} catch (Throwable e) { System.out.println("ITEM " + item + " FAIL"); e.printStackTrace(System.out); }
		}
		// clear buttons
		activity.findViewById(R.id.mainClear).performClick();
		pump(1500);
		System.out.println("after main clear: " + (page(MainActivity.mainWebView) != null) + " book " + MainActivity.mainBook);
	}
}
