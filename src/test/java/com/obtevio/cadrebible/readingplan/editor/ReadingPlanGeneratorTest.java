/*
 * Calls ReadingPlanGenerator directly on a book from the catalogue and flattens the Plan table it
 * writes into one string, so each expected value spells out a whole one-week plan. plan() writes
 * the editor callbacks into that same string. A successful save shows as saved, because the
 * generator reports it through onCancel. A failure shows as error with no rows, since then no
 * module comes back. The last test instead drives the editor's own save button and waits for its
 * toast.
 */
package com.obtevio.cadrebible.readingplan.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.plan.chronology.ChronologyOrder;
import com.obtevio.cadrebible.plan.chronology.SpecifiedOrder;
import com.obtevio.cadrebible.plan.chronology.StandardOrder;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.util.RequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Reading plans over the sample Bible, generated as ReadingPlanEditor's SaveThread does, and saved from the editor. */
@RunWith(RobolectricTestRunner.class)
public class ReadingPlanGeneratorTest extends InstalledAppTestCase {
	/**
	 * Passed as the single reading, it covers the whole sample Bible, from Gen 1:1 to Mark 2:3 in
	 * the first test's rows.
	 */
	private static final String WHOLE_BIBLE = "\u2014\u2014\u2014";

	/** Returns the outcome reported to the editor, then the Plan rows as day.reading.portion start-end. */
	private static String plan(String bookId, String[] readings, ChronologyOrder order) {
		// Callback outcomes are appended first and rows after them, so every expected string
		// begins with saved or error.
		final StringBuilder outcome = new StringBuilder();
		ReadingPlanModule plan = ReadingPlanGenerator.getInstance().generatePlan(BookCatalogue.getInstance().getBook(bookId),
				"Test Plan", 1, DurationUnit.WEEKS, readings, order, new RequestCallback() {
					public void onStart() {}
					public void onProgress(float progress) {}
					public void onError(Exception e) { outcome.append("error"); }
					public void onComplete() {}
					public void onCancel() { outcome.append("saved"); }
				});
		if (plan != null) {
			// Columns are read by position: day, reading and portion, then start and end as
			// division:book:chapter:verse. For example, 2.1.1 1:1:1:5-1:1:2:3 is day 2, reading 1,
			// portion 1, running from Gen 1:5 to Gen 2:3.
			Cursor rows = plan.getDatabase().rawQuery("SELECT * FROM Plan ORDER BY Day, Reading, Portion", null);
			while (rows.moveToNext()) {
				outcome.append(String.format(", %d.%d.%d %d:%d:%d:%d-%d:%d:%d:%d", rows.getInt(0), rows.getInt(1), rows.getInt(2),
						rows.getInt(3), rows.getInt(4), rows.getInt(5), rows.getInt(6), rows.getInt(7), rows.getInt(8), rows.getInt(9), rows.getInt(10)));
			}
			// Closing the cursor and the module releases the plan's database before the next plan
			// is generated.
			rows.close();
			plan.close();
		}
		return outcome.toString();
	}

	@Test
	public void generatesPlanThroughTheBibleInBookOrder() {
		// Each day takes four verses across chapter and book ends (day 4 runs from Gen 3:4 into
		// Exodus 1), and the last day takes all that remains, from Matt 2:1 to Mark 2:3.
		assertEquals("saved, 1.1.1 1:1:1:1-1:1:1:4, 2.1.1 1:1:1:5-1:1:2:3, 3.1.1 1:1:2:4-1:1:3:3, 4.1.1 1:1:3:4-1:2:1:3, "
				+ "5.1.1 1:2:1:4-1:2:2:3, 6.1.1 2:1:1:1-2:1:1:4, 7.1.1 2:1:2:1-2:2:2:3",
				plan("kjv", new String[] {WHOLE_BIBLE}, new StandardOrder()));
	}

	@Test
	public void generatesPlanInChronologicalOrder() {
		// Sample Order: Gen 1, Gen 2, Matt 1, Gen 3, Exod 1, Mark 1, Exod 2, ...; a jump starts a new portion.
		assertEquals("saved, 1.1.1 1:1:1:1-1:1:1:4, 2.1.1 1:1:1:5-1:1:1:5, 2.1.2 1:1:2:1-1:1:2:3, 3.1.1 1:1:2:4-1:1:2:4, "
				+ "3.1.2 2:1:1:1-2:1:1:3, 4.1.1 2:1:1:4-2:1:1:4, 4.1.2 1:1:3:1-1:1:3:3, 5.1.1 1:1:3:4-1:1:3:4, 5.1.2 1:2:1:1-1:2:1:3, "
				+ "6.1.1 1:2:1:4-1:2:1:4, 6.1.2 2:2:1:1-2:2:1:3, 7.1.1 1:2:2:1-2:2:2:3",
				plan("kjv", new String[] {WHOLE_BIBLE}, new SpecifiedOrder("Sample Order")));
	}

	@Test
	public void readingsNamedBySectionAndMissingSourceBible() {
		// Two readings run side by side, numbered 1 and 2 within each day, and each draws only
		// from its own section.
		String rows = plan("kjv", new String[] {"Law", "Gospels"}, new StandardOrder());
		// On day 1 each reading gets a single verse: Gen 1:1 from the Law and Matt 1:1 from the
		// Gospels.
		assertTrue(rows.startsWith("saved, 1.1.1 1:1:1:1-1:1:1:1, 1.2.1 2:1:1:1-2:1:1:1, "));
		// The last day ends the Law at Exod 2:3 and the Gospels at Mark 2:3, the end of each
		// section.
		assertTrue(rows.endsWith(", 7.1.1 1:1:2:2-1:2:2:3, 7.2.1 2:1:2:3-2:2:2:3"));
		// In the Sample Order too each reading ends in its own section: the Law in Exodus, the Gospels in Mark.
		rows = plan("kjv", new String[] {"Law", "Gospels"}, new SpecifiedOrder("Sample Order"));
		assertTrue(rows, rows.endsWith(", 7.1.1 1:1:2:2-1:2:2:3, 7.2.1 2:2:1:3-2:2:2:3"));
		// dict1 is in the catalogue but not installed: the editor is told of the failure.
		assertEquals("error", plan("dict1", new String[] {WHOLE_BIBLE}, new StandardOrder()));
	}

	/** The editor's save button on a new plan (one year, whole Bible): the editor reports it saved. */
	@Test
	public void editorSavesANewPlan() throws Exception {
		// getMainView is called to build the editor's views before titleField and the primary
		// views are used.
		ReadingPlanEditor editor = new ReadingPlanEditor(null, context, null);
		editor.getMainView();
		editor.titleField.setText("Test Plan");
		// Primary view 0 is the save control.
		editor.getPrimaryViews()[0].performClick();
		// SaveThread generates the plan off the UI thread and posts the outcome back to it.
		for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(context.getString(R.string.rp_saved_toast), ShadowToast.getTextOfLatestToast());
	}
}
