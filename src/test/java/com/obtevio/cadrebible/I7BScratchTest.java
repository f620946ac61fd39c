package com.obtevio.cadrebible;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.obtevio.cadrebible.server.LibraryServer;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class I7BScratchTest extends StoreTestCase {
	static void dump(View v, String ind) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(ind + v.getClass().getSimpleName() + id + t + (v.hasOnClickListeners() ? " [click]" : "") + (v.getVisibility() != View.VISIBLE ? " (hidden)" : "") + (v.isEnabled() ? "" : " (disabled)"));
		if (v instanceof ViewGroup && !(v instanceof android.webkit.WebView)) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	void step(String name, Runnable r) {
		System.out.println("=== " + name);
		try { r.run(); pump(2500); } catch (Throwable e) { e.printStackTrace(System.out); }
	}
	@Test
	public void scratch() throws Exception {
		install("kids1"); install("dev1");
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(Utils.getLibraryDirectory() + "/kids1/tone.wav"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
		step("library", () -> activity.findViewById(R.id.libraryButton).performClick());
		ListView list = activity.findViewById(R.id.book_list);
		tapBook(list, "mhcc");
		System.out.println("main " + MainActivity.mainBook + " " + ((TextView) activity.findViewById(R.id.svMain)).getText());
		step("picker", () -> activity.findViewById(R.id.svMain).performClick());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
		step("library", () -> activity.findViewById(R.id.libraryButton).performClick());
		tapBook((ListView) activity.findViewById(R.id.book_list), "kids1");
		System.out.println("main " + MainActivity.mainBook + " " + ((TextView) activity.findViewById(R.id.svMain)).getText());
		step("picker", () -> activity.findViewById(R.id.svMain).performClick());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
		step("library", () -> activity.findViewById(R.id.libraryButton).performClick());
		tapBook((ListView) activity.findViewById(R.id.book_list), "dev1");
		System.out.println("main " + MainActivity.mainBook + " " + ((TextView) activity.findViewById(R.id.svMain)).getText());
		step("picker", () -> activity.findViewById(R.id.svMain).performClick());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
	}
	static int n;
	static View find(View v, Class<?> c, int index) { n = 0; return find0(v, c, index); }
	static View find0(View v, Class<?> c, int index) {
		if (c.isInstance(v)) { if (n++ == index) return v; }
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = find0(((ViewGroup) v).getChildAt(i), c, index); if (r != null) return r; }
		return null;
	}
}
