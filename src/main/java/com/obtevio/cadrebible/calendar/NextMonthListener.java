/*
 * Moves selectedDate forward one month and posts a redraw of the calendar.
 */
package com.obtevio.cadrebible.calendar;

import android.view.View;

import java.util.Calendar;

/**
 * Next month listener.
 */
class NextMonthListener implements View.OnClickListener {

 NextMonthListener (CalendarRefreshTask refresher) {
  this.refresher = refresher;
 }

 /**
  * Change month being displayed to next month
  */
 @Override
 public void onClick (View v) {
  Calendar cal = Calendar.getInstance ();
  cal.setTime (refresher.calendarView.selectedDate);
  // Calendar.add clamps the day, so moving forward from the 31st into a 30-day month lands on the
  // 30th.
  cal.add (Calendar.MONTH, 1);
  refresher.calendarView.selectedDate = cal.getTime ();
  refresher.calendarView.refreshView();
 }

 final CalendarRefreshTask refresher;
}
