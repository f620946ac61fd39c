package com.obtevio.cadrebible.calendar;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for when a reading is selected.
 */
class ReadingSelectedListener implements AdapterView.OnItemSelectedListener {

 ReadingSelectedListener (CalendarRefreshTask refresher) {
  this.refresher = refresher;
 }

 /**
  * Select the associated reading
  */
 @Override
 public void onItemSelected (AdapterView<?> parent, View v, int pos, long id) {
  // The reading index starts at 1, while spinner positions start at 0.
  refresher.calendarView.readingIndex = pos + 1;
 }

 /**
  * No reading selected.
  */
 @Override
 public void onNothingSelected (AdapterView<?> parent) {
  // do nothing
 }

 final CalendarRefreshTask refresher;
}
