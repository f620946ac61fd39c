package com.obtevio.cadrebible.calendar;

import android.view.View;

/**
 * Listener for the primary toolbar button.
 */
class FirstButtonListener implements View.OnClickListener {

 FirstButtonListener (CalendarView calendarView) {
  this.calendarView = calendarView;
 }

 /**
  * Notify the callback with the layout style
  */
 @Override
 public void onClick (View arg0) {
  if (calendarView.callback != null) {
   calendarView.saveReference ();
   calendarView.callback.onChapterSelected (calendarView.layoutStyle);
  }
 }

 final CalendarView calendarView;
}
