package com.obtevio.cadrebible.calendar;

import android.view.View;

/**
 * Listener for the tertiary toolbar button.
 */
class SecondButtonListener implements View.OnClickListener {

 SecondButtonListener (CalendarView calendarView) {
  this.calendarView = calendarView;
 }

 /**
  * Notify the callback to navigate
  */
 @Override
 public void onClick (View arg0) {
  if (calendarView.callback != null) {
   calendarView.saveReference ();
   calendarView.callback.onNavigate ();
  }
 }

 final CalendarView calendarView;
}
