package com.obtevio.cadrebible;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevio.cadrebible.bookmark.PersonalDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class I8ScratchTest extends MainActivityTestCase {
	static void dump(View v, String ind) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(ind + v.getClass().getSimpleName() + id + t + (v.hasOnClickListeners() ? " [click]" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void colours() throws Exception {
		tapLink("internal://verseclick?kjv:1:1:1:2");
		((ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text)).getChildAt(2).performClick();
		System.out.println("CM " + activity.colourActionMode + " sel " + MainActivity.selectionActionMode);
		View bar = activity.colourActionMode.getCustomView();
		dump(bar, "CB ");
		((ViewGroup) bar.findViewById(R.id.action_bar_container)).getChildAt(1).performClick();
		pump(1500);
		System.out.println("CM2 " + activity.colourActionMode + " pend " + MainActivity.pendingHighlights);
		for (com.obtevio.cadrebible.bookmark.Highlight h : PersonalDataStore.getInstance().getAllHighlights()) System.out.println("HL " + h.getBook() + " " + Integer.toHexString(h.getVerse()) + " w" + h.getChapter());
		tapLink("internal://verseclick?kjv:1:1:1:3");
		((ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text)).getChildAt(3).performClick();
		((ViewGroup) activity.colourActionMode.getCustomView().findViewById(R.id.action_bar_container)).getChildAt(0).performClick();
		pump(1500);
		for (com.obtevio.cadrebible.bookmark.Underline h : PersonalDataStore.getInstance().getAllUnderlines()) System.out.println("UL " + h.getBook() + " " + Integer.toHexString(h.getVerse()) + " w" + h.getChapter());
		String pg = page(MainActivity.mainWebView);
		System.out.println("PG " + pg.substring(pg.indexOf("<body")));
		tapLink("internal://verseclick?kjv:1:1:1:2");
		((ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text)).getChildAt(2).performClick();
		dump(activity.colourActionMode.getCustomView(), "CB2 ");
	}

	@org.junit.Ignore @Test
	public void note() throws Exception {
		tapLink("internal://verseclick?kjv:1:1:1:4");
		((ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text)).getChildAt(1).performClick();
		pump(500);
		dump(activity.findViewById(R.id.utilityFrame), "N1 ");
		((EditText) activity.findViewById(R.id.noteEditor_name)).setText("Shepherd");
		((EditText) activity.findViewById(R.id.noteEditor_description)).setText("None lost");
		((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.utilityFrame)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		pump(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		for (com.obtevio.cadrebible.bookmark.MarginNote n : PersonalDataStore.getInstance().getMarginNotes()) System.out.println("NOTE " + n.getId() + " " + n.getName() + " " + n.getDescription() + " " + java.util.Arrays.toString(n.getVerses()) + " hidden " + n.getHidden());
		activity.refreshView(); pump(1500);
		String pg = page(MainActivity.mainWebView);
		int k = pg.indexOf("marginnoteclick");
		System.out.println("LINK " + (k < 0 ? "none" : pg.substring(k - 200, k + 100)));
		tapLink("internal://marginnoteclick?kjv:1:1:1:4");
		pump(500);
		dump(activity.findViewById(R.id.utilityFrame), "N2 ");
	}

	@org.junit.Ignore @Test
	public void zscratch() throws Exception {
		tapLink("internal://verseclick?kjv:1:1:1:2");
		tapLink("internal://verseclick?kjv:1:1:1:3");
		System.out.println("SEL " + MainActivity.mainSelectedVerses + " mode " + MainActivity.selectionActionMode);
		View bar = MainActivity.selectionActionMode.getCustomView();
		dump(bar, "BAR ");
		ViewGroup buttons = (ViewGroup) bar.findViewById(R.id.text);
		buttons.getChildAt(0).performClick();
		pump(1000);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		dump(activity.findViewById(R.id.utilityFrame), "UF ");
		activity.findViewById(R.id.bookmarkeditor_addtag).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DLG " + shadowOf(d).getTitle());
		((EditText) d.findViewById(R.id.category_name)).setText("Promises");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(300);
		activity.findViewById(R.id.bookmarkeditor_save).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DLG " + shadowOf(d).getTitle());
		((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText("Morning");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(300);
		dump(activity.findViewById(R.id.utilityFrame), "UF2 ");
		((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.utilityFrame)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		pump(500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		for (com.obtevio.cadrebible.bookmark.Bookmark b : PersonalDataStore.getInstance().getAllBookmarks()) {
			System.out.println("BM " + b.getReference() + " " + b.getPassageKey() + " cat " + PersonalDataStore.getInstance().getCategoryForAttachment(b.getPassageKey(), "Bookmark") + " tags " + java.util.Arrays.toString(PersonalDataStore.getInstance().getTagsForAttachment(b.getPassageKey(), "Bookmark")));
		}
		activity.findViewById(R.id.toolsButton).performClick();
		View menu = shadowOf(app).getLatestPopupWindow().getContentView();
		dump(menu, "MENU ");
		((ViewGroup) menu).getChildAt(1).performClick();
		pump(1000);
		dump(activity.findViewById(R.id.utilityFrame), "UF3 ");
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.version_list);
		View row = list.getAdapter().getView(1, null, list);
		dump(row, "ROW ");
		MainActivity.mainBook.getCurrentPassage().fromMap(new java.util.HashMap<String,Object>(), true);
		row.findViewById(R.id.referencecellview_label).performClick();
		pump(1000);
		System.out.println("NOW " + MainActivity.mainBook.getCurrentPassage()+ " " + activity.findViewById(R.id.utilityFrame).getVisibility());
	}
}
