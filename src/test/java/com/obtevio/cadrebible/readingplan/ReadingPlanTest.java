/*
 * Drives the reading plan screens end to end through the activity of the inherited test case. The
 * editor, opened as tool 9, saves a plan file; the library's store list opens that file; and the
 * main window then shows one day's reading and pages through the days. Both tests share
 * makeAndOpenWeekPlan, which returns the main window's reference button. Its text, in the form
 * "Day n, Reading m", is how the tests know which reading is loaded. Saving and loading finish
 * asynchronously, so after each click the tests pump or poll the looper before they check
 * anything.
 */
package com.obtevio.cadrebible.readingplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.StoreTestCase;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A reading plan made in the editor from the tools menu, followed in the main window and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ReadingPlanTest extends StoreTestCase {

	@Test
	public void planIsMadeFollowedAndDeleted() throws Exception {
		// Position 9 in the tools list opens the reading plan editor; the pump lets its views
		// settle before the toolbar is used.
		pickTool(9);
		pump(500);
		// Saving without a title is refused.
		toolbarButton(0).performClick();
		// Toolbar button 0 is save; with the title empty the editor answers with this error alert.
		assertEquals(app.getString(R.string.rp_plan_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// One week through the Bible in the Sample Order of Chronology.cdb; the plan's "go to
		// today" button in the library starts it today and shows today's reading: Genesis 1:1-4 on
		// the first day of the Sample Order.
		TextView reference = makeAndOpenWeekPlan("Week Plan", 0, 2);
		assertTrue(mainPage().contains("id=\"kjv:1:1:1:4\"") && !mainPage().contains("id=\"kjv:1:1:1:5\""));
		// The open plan reports the chronology it was made with under the name ReadingPlanOrder,
		// so spinner position 2 selected the Sample Order.
		assertEquals("Sample Order", mainBook().normalizeName("ReadingPlanOrder"));
		// Turning the page goes on to the next day's reading and records it read.
		tapLink("internal://pageforward");
		assertTrue(pumpUntil(() -> "Day 2, Reading 1".equals(reference.getText().toString()), 10000));
		// The progress map gains the key 2:1:1 once the second day's reading has been shown.
		assertTrue(((ReadingPlanModule) mainBook()).getProgressMap().containsKey("2:1:1"));

		// The window's reference button opens the plan in the editor, where it is deleted.
		reference.performClick();
		pump(500);
		assertEquals("Week Plan", ((EditText) activity.findViewById(R.id.rpPlanTitleTextField)).getText().toString());
		// In the editor, toolbar button 1 deletes, once the confirm dialog's positive button is
		// pressed; the plan file named from the title is then gone from the library directory.
		toolbarButton(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(300);
		assertFalse(new File(Utils.getLibraryDirectory(), "rp_Week_Plan.cdb").exists());
	}

	@Test
	public void commentaryPlanShowsItsNotesDayByDay() throws Exception {
		pickTool(9);
		pump(500);
		// One week through the Sample Commentary in standard order: day 1 is Gen 1:1-4, whose
		// notes stand at verses 1 and 3, and day 2 goes on past the chapter's last note.
		TextView reference = makeAndOpenWeekPlan("Notes Week", 1, 0);
		// Day 1 shows the commentary's note text and reaches the id of verse 4, but not that of
		// verse 5.
		assertTrue(mainPage().contains("sums up the opening") && mainPage().contains("mhcc:1:1:1:4"));
		assertFalse(mainPage().contains("mhcc:1:1:1:5"));
		tapLink("internal://pageforward");
		assertTrue(pumpUntil(() -> "Day 2, Reading 1".equals(reference.getText().toString()), 10000));
		assertTrue(mainPage().contains("mhcc:1:1:2:3") && !mainPage().contains("mhcc:1:1:2:4"));
		// Other books still load afterwards.
		tapLink("internal://jump?kjv:1:2:1:1:Main");
		assertTrue(pumpUntil(() -> mainPage().contains("The town had four gates"), 10000));
	}

	/** Saves a one-week plan from the open editor and opens it today from the library. */
	private TextView makeAndOpenWeekPlan(String title, int version, int order) throws Exception {
		((EditText) activity.findViewById(R.id.rpPlanTitleTextField)).setText(title);
		((Spinner) activity.findViewById(R.id.rpPlanDurationUnitSpinner)).setSelection(2, false);
		((Spinner) activity.findViewById(R.id.rpPlanReadingVersionSpinner)).setSelection(version, false);
		((Spinner) activity.findViewById(R.id.rpPlanBookSectionSpinner)).setSelection(order, false);
		// Pumping lets the spinner choices reach the editor before save is pressed.
		pump(300);
		toolbarButton(0).performClick();
		// The plan is generated in the background, and the saved toast is the only sign it has
		// finished, so up to 20 seconds are allowed.
		assertTrue(pumpUntil(() -> app.getString(R.string.rp_saved_toast).equals(ShadowToast.getTextOfLatestToast()), 20000));
		// Toolbar button 2 leaves the editor so the library can be opened.
		toolbarButton(2).performClick();
		pump(300);

		activity.findViewById(R.id.libraryButton).performClick();
		pump(500);
		// Toolbar button 1 switches the library to the store list; group 5 is expanded to reach
		// the plan, which is listed under rp_ plus the title with spaces turned into underscores,
		// the same name as its file.
		toolbarButton(1).performClick();
		ExpandableListView store = activity.findViewById(R.id.producer_list);
		pumpUntil(() -> store.isShown(), 10000);
		store.expandGroup(5);
		tapBook(store, "rp_" + title.replace(' ', '_'));
		toolbarButton(2).performClick();
		TextView reference = activity.findViewById(R.id.svMain);
		// The day 1 label shows that the plan started today and not at a later day.
		assertTrue(pumpUntil(() -> "Day 1, Reading 1".equals(reference.getText().toString()), 10000));
		return reference;
	}
}
