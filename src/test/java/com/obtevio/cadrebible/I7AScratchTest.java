package com.obtevio.cadrebible;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I7AScratchTest extends MainActivityTestCase {
	static void dump(View v, String ind) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(ind + v.getClass().getSimpleName() + id + t + (v.hasOnClickListeners() ? " [click]" : "") + (v.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void scratch() throws Exception {
		System.out.println("MAIN PAGE " + page(MainActivity.mainWebView));
		System.out.println("SPLIT PAGE " + page(MainActivity.splitWebView));
		System.out.println("books " + MainActivity.mainBook + " " + MainActivity.splitBook);
		dump(activity.getWindow().getDecorView(), "");
	}
}
