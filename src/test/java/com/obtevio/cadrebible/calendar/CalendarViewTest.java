package com.obtevio.cadrebible.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.StoreTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** A devotional from the server: today's reading opens, and a day picked on its calendar opens and is marked read. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest extends StoreTestCase {
	@Test
	public void dayPickedOnTheCalendarOpensAndIsMarkedRead() throws Exception {
		install("dev1");
		activity.findViewById(R.id.libraryButton).performClick();
		pump(500);
		tapBook((ListView) activity.findViewById(R.id.book_list), "dev1");
		Calendar today = Calendar.getInstance();
		TextView reference = activity.findViewById(R.id.svMain);
		assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(today.getTime()) + " (Morning)", reference.getText().toString());

		activity.findViewById(R.id.svMain).performClick();
		pump(500);
		tapText(R.id.utilityFrame, "3");
		today.set(Calendar.DATE, 3);
		String day = new SimpleDateFormat("MMMM d", Locale.ENGLISH).format(today.getTime());
		assertTrue(pumpUntil(() -> reference.getText().toString().startsWith(day + ","), 10000));
		assertTrue(mainPage().contains("<b>Morning, " + day + "</b>"));
		String key = today.get(Calendar.YEAR) + ":" + (today.get(Calendar.MONTH) + 1) + ":3";
		assertEquals("1,", ((DevotionalDatabase) mainBook()).getVisitedReadings().get(key));

		// Three readings a day: the reading shown keeps its date, a stored copy comes back the same,
		// and the steps go through the day's readings into the next day and back.
		SimpleDateFormat dayFormat = new SimpleDateFormat("MMMM d", Locale.ENGLISH);
		DevotionalReference shown = (DevotionalReference) mainBook().getCurrentPassage();
		assertEquals(day, dayFormat.format(shown.getDate()));
		DevotionalReference restored = (DevotionalReference) shown.copy();
		restored.fromMap(shown.toMap(), false);
		assertEquals(shown.getBook(), restored.getBook());
		shown.advance();
		shown.advance();
		assertEquals(3, shown.getReading());
		shown.advance();
		today.add(Calendar.DATE, 1);
		assertEquals(dayFormat.format(today.getTime()) + " 1", dayFormat.format(shown.getDate()) + " " + shown.getReading());
		shown.retreat();
		assertEquals(day + " 3", dayFormat.format(shown.getDate()) + " " + shown.getReading());
	}
}
