package com.obtevio.cadrebible;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class I7AScratchTest extends MainActivityTestCase {
	static void dump(View v, String ind) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(ind + v.getClass().getSimpleName() + id + t + (v.hasOnClickListeners() ? " [click]" : "") + (v.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	void step(String name, Runnable r) {
		System.out.println("=== " + name);
		try { r.run(); pump(1500); } catch (Throwable e) { e.printStackTrace(System.out); }
	}
	@Test
	public void scratch() throws Exception {
		step("tools", () -> activity.findViewById(R.id.toolsButton).performClick());
		PopupWindow pw = shadowOf(app).getLatestPopupWindow();
		System.out.println("popup " + pw + " showing " + (pw != null && pw.isShowing()));
		if (pw != null) dump(pw.getContentView(), "POP ");
		step("parallel item", () -> ((ViewGroup) pw.getContentView()).getChildAt(0).performClick());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		step("search", () -> activity.findViewById(R.id.searchButton).performClick());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
		step("links footnote", () -> { try { tapLink("internal://multilink?10&20&footnote=Or%2C+bright.&"); } catch (Exception e) { throw new RuntimeException(e);} });
		System.out.println("popover " + (activity.popover == null ? null : activity.popover.getHtml()));
		step("links crossref", () -> { try { tapLink("internal://multilink?10&20&crossref=kjv:1:1:3:2:2&crossref=kjv:2:1:1:1:1&conlink=1:H5104:kjv&"); } catch (Exception e) { throw new RuntimeException(e);} });
		System.out.println("popover " + (activity.popover == null ? null : activity.popover.getHtml()));
		step("define", () -> { try { tapLink("internal://define?0&0&river"); } catch (Exception e) { throw new RuntimeException(e);} });
		System.out.println("popover " + (activity.popover == null ? null : activity.popover.getHtml()));
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		step("image", () -> { try { tapLink("internal://imageview?%2Fsdcard%2Fx.png"); } catch (Exception e) { throw new RuntimeException(e);} });
		System.out.println("started " + shadowOf(activity).getNextStartedActivity());
		step("split book click", () -> activity.findViewById(R.id.splitBookName).performClick());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
	}
}
