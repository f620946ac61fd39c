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
public class I7BScratchTest extends MainActivityTestCase {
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
		LibraryServer server = LibraryServer.start(0, new java.io.File("stubs/server"));
		Utils.getPreferences().edit().putString("ServerUrl", server.url()).commit();
		Utils.clearBusy();
		com.obtevio.cadrebible.catalogue.BookCatalogue.getInstance().queueBook("dev1");
		pumpUntil(() -> new java.io.File(Utils.getLibraryDirectory(), "dev1.cdb").exists(), 10000);
		pump(1000);
		step("library", () -> activity.findViewById(R.id.libraryButton).performClick());
		ListView list = activity.findViewById(R.id.book_list);
		System.out.println("frame h " + activity.findViewById(R.id.utilityFrame).getHeight() + " list h " + list.getHeight() + " count " + list.getCount());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
		step("dev row", () -> { for (int i = 0; i < list.getChildCount(); i++) { View c = list.getChildAt(i); if (c.getTag() instanceof com.obtevio.cadrebible.catalogue.Book && ((com.obtevio.cadrebible.catalogue.Book) c.getTag()).getId().equals("dev1")) c.performClick(); } });
		System.out.println("main " + MainActivity.mainBook + " " + ((TextView) activity.findViewById(R.id.svMain)).getText());
		step("picker", () -> activity.findViewById(R.id.svMain).performClick());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
		step("day 3", () -> { ViewGroup uf = activity.findViewById(R.id.utilityFrame); for (int i = 1; i <= 42; i++) { Button b = uf.findViewById(activity.getResources().getIdentifier("date_" + i, "id", activity.getPackageName())); if (b != null && "3".equals(b.getText().toString())) { b.performClick(); break; } } });
		System.out.println("main " + MainActivity.mainBook + " " + ((TextView) activity.findViewById(R.id.svMain)).getText());
		String pg = page(MainActivity.mainWebView); System.out.println("page " + pg.substring(pg.indexOf("<body>")));
		System.out.println("visited " + ((com.obtevio.cadrebible.calendar.DevotionalDatabase) MainActivity.mainBook).getVisitedReadings());
		server.stop();
	}
	static int n;
	static View find(View v, Class<?> c, int index) { n = 0; return find0(v, c, index); }
	static View find0(View v, Class<?> c, int index) {
		if (c.isInstance(v)) { if (n++ == index) return v; }
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = find0(((ViewGroup) v).getChildAt(i), c, index); if (r != null) return r; }
		return null;
	}
}
