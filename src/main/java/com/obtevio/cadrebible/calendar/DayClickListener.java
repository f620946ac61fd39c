/*
 * Handles a tap on a calendar day. It stores the button's Date as selectedDate, and when there is
 * a date and a callback, it marks that day's reading as visited on the book, redraws the grid and
 * gives the callback a reference for that day and reading.
 */
package com.obtevio.cadrebible.calendar;

import android.view.View;

import com.obtevio.cadrebible.book.BookFactory;

import java.util.Date;

/**
 * Day clicked listener - changes reference
 */
class DayClickListener implements View.OnClickListener {

 DayClickListener (CalendarView calendarView) {
  this.calendarView = calendarView;
 }

 /**
  * Set reference to the day/reading selected.
  */
 @Override
 public void onClick (View v) {
  calendarView.selectedDate = (Date) v.getTag ();
  if ((calendarView.selectedDate != null) && (calendarView.callback != null)) {
   DevotionalReference reference = calendarView.reference.copyWithDaysPerChapter ();
   reference.setFromDate (calendarView.selectedDate);
   reference.setReading (calendarView.readingIndex);
   DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (
      calendarView.reference.getBookId (), calendarView.reference.getType ());
   // This runs before refreshView so the redrawn day shows its new icon.
   book.markReadingVisited (calendarView.readingIndex, reference.getChapter (), reference.getBook (), reference.getDivision ());
   calendarView.refreshView ();
   calendarView.callback.onPassageSelected (reference, calendarView.layoutStyle);
  }
 }

 final CalendarView calendarView;
}
