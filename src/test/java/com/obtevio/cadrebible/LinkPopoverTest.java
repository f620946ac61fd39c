/*
 * Each test starts from the program that MainActivityTestCase has running and drives links through
 * tapLink. Where a link carries a tap point, its target is taken from the page HTML rather than
 * written by hand. pumpUntil then waits for the page or the popover to change before anything is
 * checked.
 */
package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The links of the main window's text: a cross-reference and a footnote open their popover, a
 * reference in the popover opens in the window, and an image link starts the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPopoverTest extends MainActivityTestCase {

	@Test
	public void crossReferenceAndFootnoteOpenTheirPopover() throws Exception {
		// The cross-reference on river lists two targets in one popover, each with its verse text.
		tapLink(link("river"));
		String shown = popover();
		assertTrue(shown, shown.contains("Gen 3:2") && shown.contains("They walked beside the river")
				&& shown.contains("Matt 1:1") && shown.contains("A teacher sat by the lake"));

		// Following the Gen 3:2 entry opens that verse in the window and closes the popover.
		tapLink("internal://jump?kjv:1:1:3:2");
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("They walked beside the"), 10000));
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

		// Back at the first page, the footnote on "clear." opens its note.
		tapLink("internal://jump?kjv:1:1:1:1");
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("At first the valley"), 10000));
		tapLink(link("clear."));
		// The popover body holds only the note text, in a single span.
		assertTrue(popover().contains("<body><span>Or, bright.</span>"));
	}

	@Test
	public void summaryLinksOpenTheBookAndTheChapterSummary() throws Exception {
		// Opens a chapter whose page carries both summary links.
		tapLink("internal://jump?kjv:2:2:2:1");
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("A traveller asked the way"), 10000));
		tapLink(link("Book Summary"));
		assertTrue(popover().contains("Two friends part at a crossroads"));
		tapLink(link("Chapter Summary"));
		assertTrue(popover().contains("A child shows a traveller the path"));
	}

	@Test
	public void imageLinkStartsTheViewer() throws Exception {
		// The space in the file name checks that the %20 in the link is decoded back into a path.
		File picture = new File(Utils.getLibraryDirectory(), "map one.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 4 by 3 PNG, whose width of 4 is what the viewer's bitmap is checked against below.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		tapLink("internal://imageview?" + picture.getPath().replace(" ", "%20"));

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.obtevio.cadrebible.IMAGEVIEW", started.getAction());
		// Resolving shows that the manifest declares an activity for this action.
		assertNotNull(app.getPackageManager().resolveActivity(started, 0));
		// Robolectric records the intent but does not launch it, so the viewer is built from it by
		// hand.
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/** The link that a tap on the word in the main window follows, at a tap point of 10, 20. */
	private String link(String word) {
		// Finds the onclick of the span whose text is exactly the word. Group 1 is the internal
		// link up to the closing quote.
		Matcher onclick = Pattern.compile("window.location='(internal://[^\"]*)'\">" + Pattern.quote(word) + "</span>")
				.matcher(page(MainActivity.mainWebView));
		assertTrue(onclick.find());
		// The page builds the link from the element's position in JavaScript. Both concatenations
		// are replaced by 10 and 20, as if they had been evaluated.
		return onclick.group(1).replace("' + this.getBoundingClientRect().left + '", "10")
				.replace("' + this.getBoundingClientRect().top + '", "20");
	}
}
