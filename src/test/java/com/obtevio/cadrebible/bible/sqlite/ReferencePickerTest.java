package com.obtevio.cadrebible.bible.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.StoreTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The commentary opened from the library and moved to another chapter through its picker. */
@RunWith(RobolectricTestRunner.class)
public class ReferencePickerTest extends StoreTestCase {
	@Test
	public void commentaryPickerOpensTheChosenChapter() throws Exception {
		activity.findViewById(R.id.libraryButton).performClick();
		pump(500);
		tapBook((ListView) activity.findViewById(R.id.book_list), "mhcc");
		activity.findViewById(R.id.svMain).performClick();
		pump(500);
		// The grid offers the books, then the chapters and then the verses of the choice.
		tapText(R.id.id_reference_grid, "Matt");
		tapText(R.id.id_reference_grid, "2");
		tapText(R.id.id_reference_grid, "1");
		TextView reference = activity.findViewById(R.id.svMain);
		pumpUntil(() -> "Matt 2:1".equals(reference.getText().toString()), 10000);
		assertEquals("Matt 2:1", reference.getText().toString());
		assertTrue(mainPage(), mainPage().contains("Matt 2:1-2"));
		assertEquals("mhcc", mainBook().getBookId());

		// The sections show in one column, as the section button sets it.
		activity.findViewById(R.id.svMain).performClick();
		pump(500);
		panelButton(2, 0).performClick();
		assertEquals(1, (int) ReflectionHelpers.getField(activity.findViewById(R.id.id_reference_grid), "mRequestedNumColumns"));
	}
}
