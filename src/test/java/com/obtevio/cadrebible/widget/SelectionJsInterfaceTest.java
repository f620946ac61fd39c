/*
 * Plays the page's side of the selection exchange by hand. It calls selectionChanged and the
 * selection-mode methods as the page script would, and it answers through jsResult each script the
 * window loads as a URL. Range strings such as 0/1/7:4,0/1/9:5 go in through selectionChanged and
 * come back unchanged from getSelectedRange. The highlight test then presses the selection toolbar
 * and reads the stored highlights.
 */
package com.obtevio.cadrebible.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.obtevio.cadrebible.MainActivityTestCase;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text selection inside a verse, driven from the page's side: the calls that
 * images/android.selection.js makes on the window's TextSelection interface, and the answers the
 * page gives to the scripts the window runs in it (WebView runs no script here).
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionJsInterfaceTest extends MainActivityTestCase {

	@Test
	public void thePageScriptsAreInTheAssets() throws Exception {
		// Each script tag in the loaded page names a file under images/ in the assets; each must
		// open and give a first byte above zero, and exactly four are expected.
		Matcher script = Pattern.compile("<script src='([^']+)'>").matcher(page(activity.findViewById(R.id.mainBrowser)));
		int count = 0;
		while (script.find()) {
			assertTrue(activity.getAssets().open("images/" + script.group(1)).read() > 0);
			count++;
		}
		assertEquals(4, count);
	}

	@Test
	public void selectWordsInAVerseAndHighlightThem() throws Exception {
		final BTWebView window = (BTWebView) activity.findViewById(R.id.mainBrowser);
		final SelectionJsInterface page = window.getJSInterface();
		// A long press on "morning light" (Gen 1:2): the page reports the selection and its place.
		page.selectionChanged("0/1/7:4,0/1/9:5", "morning light",
				"{\"left\":40,\"top\":60,\"right\":140,\"bottom\":80}", "{\"left\":40,\"top\":60,\"right\":140,\"bottom\":80}");
		// Selection mode shows the drag layer over the window, and ending it hides the layer
		// again.
		page.startSelectionMode();
		pump(300);
		assertTrue(window.isDragLayerShown());
		assertEquals("0/1/7:4,0/1/9:5", window.getSelectedRange());
		page.endSelectionMode();
		pump(300);
		assertFalse(window.isDragLayerShown());

		// The web view opens its selection toolbar; the page answers the window's questions.
		Thread answers = new Thread(() -> {
			Pattern call = Pattern.compile("javascript:TextSelection\\.jsResult\\('([^']+)', (.*)\\)", Pattern.DOTALL);
			String answered = "";
			while (!Thread.currentThread().isInterrupted()) {
				Matcher m = call.matcher(String.valueOf(shadowOf(window).getLastLoadedUrl()));
				// Remembering the last answered id keeps one pending call from being answered
				// twice.
				if (m.matches() && !m.group(1).equals(answered)) {
					// Offsets count into the verse text: The and its space fill 0 to 3, so morning
					// starts at 4, and light ends at 17.
					String js = m.group(2);
					answered = m.group(1);
					// The selection takes in the space after "light".
					page.jsResult(answered, js.contains("startOffset") ? "4" : js.contains("endOffset") ? "18"
							: js.contains("innerText") ? "The morning light came over the hills and warmed the stones."
							: "kjv:1:1:1:2");
				}
				// Polls every 5 ms; an interrupt during the sleep ends the thread.
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answers.start();
		// Opens the selection toolbar; its first button is clicked to act on the selected words.
		assertNotNull(window.startActionMode(null));
		((ViewGroup) window.actionMode.getCustomView().findViewById(R.id.ButtonList)).getChildAt(0).performClick();
		// The answering thread is stopped before the action bar is used.
		answers.interrupt();
		((ViewGroup) activity.getWindow().getDecorView().findViewById(R.id.action_bar_container)).getChildAt(1).performClick();
		pump(500);
		Highlight[] marks = PersonalDataStore.getInstance().getAllHighlights();
		assertEquals(2, marks.length);
		// As read here, each highlight gives the book's passage name from getBook, the word number
		// from getChapter and the colour from getVerse: words 2 and 3 of Gen 1:2, both in 66cc33.
		assertEquals("KJV Gen 1:2 w2 66cc33, KJV Gen 1:2 w3 66cc33", marks[0].getBook() + " w" + marks[0].getChapter() + " "
				+ Integer.toHexString(marks[0].getVerse()) + ", " + marks[1].getBook() + " w" + marks[1].getChapter() + " "
				+ Integer.toHexString(marks[1].getVerse()));
		assertFalse(window.isDragLayerShown());
	}
}
