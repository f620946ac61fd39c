/*
 * Fills the inflated calendar layout of a CalendarView for the month of its selectedDate: theme
 * text colour, month title, previous and next month buttons, a 42-cell day grid with
 * reading-progress icons, and a reading spinner. One Calendar is stepped to the previous month,
 * then the next month, then back to day 1 of the selected month, and from there it moves one day
 * for each numbered cell. Every listener installed here reaches the shared CalendarView state
 * through this task, changes selectedDate or readingIndex, and may post a fresh refresh.
 */
package com.obtevio.cadrebible.calendar;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.util.Utils;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * CalendarView.refreshView posts a new instance of this task for each redraw.
 */
class CalendarRefreshTask implements Runnable {

 /**
  * Constructor
  * 
  * @param view
  *         the calendar view
  */
 CalendarRefreshTask (CalendarView view) {
  super ();
  calendarView = view;
 }

 @Override
 public void run () {

  try {
   // set top of display to previous month, selected month and next month, with the outer labels moving the display
   // by one month.
   SharedPreferences prefs = Utils.getPreferences ();
   // The selected theme name falls back to the stored default setting, and that theme's colour map
   // supplies the one text colour used throughout.
   String selectedTheme = prefs.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
   Map<String, Object> colours = Utils.getSettings (prefs.getString (
      "Themes_" + selectedTheme, Utils.getStringSetting ("Themes_" + selectedTheme)));
   int result = Utils.parseColour (colours, "TextColour");
   Calendar selectedMonthCal = Calendar.getInstance ();
   selectedMonthCal.setTime (calendarView.selectedDate);
   // Moving to day 1 stops the month steps below from clamping the day, and DAY_OF_WEEK then gives
   // the grid offset: with Calendar.SUNDAY as 1, a month starting on a Wednesday gives 4, so cells
   // 1 to 3 stay blank.
   selectedMonthCal.set (Calendar.DATE, 1);
   int firstColumn = selectedMonthCal.get (Calendar.DAY_OF_WEEK);

   // set selected month title
   DateFormat sdf = new SimpleDateFormat ("MMM yyyy", Locale.ENGLISH);
   ((TextView) calendarView.calendarView.findViewById (R.id.current)).setText (sdf.format (calendarView.selectedDate));
   ((TextView) calendarView.calendarView.findViewById (R.id.current)).setTextColor (result);

   // set weekday headers
   ViewGroup row = (ViewGroup) calendarView.calendarView.findViewById (R.id.dates_row);
   for (int i = 0; i <= 6; i++) {
    ((TextView) row.getChildAt (i)).setTextColor (result);
   }

   // set button titles
   sdf = new SimpleDateFormat ("MMM", Locale.ENGLISH);
   // From day 1, minus one month gives the previous month's label and plus two gives the next
   // month's.
   selectedMonthCal.add (Calendar.MONTH, -1);
   TextView btn = (TextView) calendarView.calendarView.findViewById (R.id.previous);
   btn.setText (sdf.format (selectedMonthCal.getTime ()));
   btn.setTextColor (result);
   btn.setOnClickListener (new PreviousMonthListener (CalendarRefreshTask.this));

   selectedMonthCal.add (Calendar.MONTH, +2);
   btn = (TextView) calendarView.calendarView.findViewById (R.id.next);
   btn.setText (sdf.format (selectedMonthCal.getTime ()));
   btn.setTextColor (result);
   btn.setOnClickListener (new NextMonthListener (CalendarRefreshTask.this));

   // One listener serves all 42 buttons because it reads the date from each button's tag.
   DayClickListener dayClickListener = new DayClickListener (calendarView);

   // put dates in, highlighting any available reading for that day, and generate click handlers
   selectedMonthCal.add (Calendar.MONTH, -1);
   DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (calendarView.reference.getBookId (),
      calendarView.reference.getType ());
   String[] readings = book.getReadings ();
   Map<String, String> visitedDates = book.getVisitedReadings ();
   for (int i = 1; i <= 42; i++) {
    int btnId = 0;
    try {
     // Button ids are looked up by field name in R.id, and date_10 is used if the field cannot be
     // read.
     Field f = R.id.class.getDeclaredField ("date_" + i);
     btnId = f.getInt (null);
    }
    catch (Exception ex) {
     // fall back to a known date button
     btnId = R.id.date_10;
    }
    Button dateButton = ((Button) calendarView.calendarView.findViewById (btnId));
    dateButton.setTextColor (result);
    dateButton.setBackgroundResource (android.R.drawable.btn_default);
    dateButton.setCompoundDrawablePadding (0);
    // Buttons are reused across refreshes, so colour, background, icon and listener are reset
    // before each cell is decided.
    calendarView.clearIcon (dateButton);
    dateButton.setOnClickListener (dayClickListener);

    if (i < firstColumn) {
     dateButton.setText ("");
     dateButton.setTag (null);
     dateButton.setEnabled (false);
     dateButton.getBackground ().setAlpha (96);
    }
    else if ((selectedMonthCal.get (Calendar.DAY_OF_MONTH) == 1) && (i > 7)) {
     dateButton.setText ("");
     dateButton.setTag (null);
     dateButton.setEnabled (false);
     dateButton.getBackground ().setAlpha (96);
    }
    else {
     dateButton.setText ("" + selectedMonthCal.get (Calendar.DAY_OF_MONTH));
     // Days before minDate or after maxDate show their number but get no tag and no icon.
     if (((calendarView.minDate != null) && selectedMonthCal.getTime ().before (calendarView.minDate))
        || ((calendarView.maxDate != null) && selectedMonthCal.getTime ().after (calendarView.maxDate))) {
      dateButton.setTag (null);
      dateButton.setEnabled (false);
      // Lowers the alpha byte by 0x7f, so an opaque 0xFF colour becomes half-transparent 0x80.
      dateButton.setTextColor (result - 0x7f000000);
     }
     else {
      // Visited readings are keyed by year, 1-based month and day without padding, so month 3, day
      // 7 becomes the year followed by ":3:7".
      String key = "" + selectedMonthCal.get (Calendar.YEAR) + ":"
         + (selectedMonthCal.get (Calendar.MONTH) + 1) + ":" + selectedMonthCal.get (Calendar.DAY_OF_MONTH);
      if (visitedDates.containsKey (key)) {
       String[] readingsUsed = visitedDates.get (key).split (",");
       // A visited day gets the mixed icon when its comma-separated entry count differs from the
       // number of readings, for example "1,2" against three readings; with no readings or only
       // one it gets the full icon.
       if (((readingsUsed == null) || (readings == null) || (readingsUsed.length != readings.length))
          && !((readings == null) || (readings.length == 1))) {
        calendarView.setMixedIcon (dateButton);
       }
       else {
        calendarView.setFullIcon (dateButton);
       }
      }
      else {
       calendarView.setPartialIcon (dateButton);
      }
      // The tag carries the cell's Date to DayClickListener, and cells with a null tag have
      // nothing to select.
      dateButton.setTag (selectedMonthCal.getTime ());
      dateButton.setEnabled (true);
     }
     // The calendar still holds selectedDate's time of day, because only date fields were changed,
     // so this exact comparison matches only the selected day.
     if (selectedMonthCal.getTime ().compareTo (calendarView.selectedDate) == 0) {
      dateButton.setBackgroundResource (R.drawable.calendar_selected_date);
     }
     else {
      dateButton.getBackground ().setAlpha (96);
     }
     selectedMonthCal.add (Calendar.DAY_OF_MONTH, +1);
    }

   }

   // set up reading selection if more than one reading for each day
   TextView tv = ((TextView) calendarView.calendarView.findViewById (R.id.label_reading));
   tv.setTextColor (result);
   Spinner sp = ((Spinner) calendarView.calendarView.findViewById (R.id.spinner_reading));
   sp.getBackground ().setAlpha (96);

   // The reading label and spinner are hidden when there are no readings or only one.
   if ((readings == null) || (readings.length <= 1)) {
    tv.setVisibility (View.GONE);
    sp.setVisibility (View.GONE);
   }
   else {
    ArrayAdapter<String> adapter = new ArrayAdapter<String> (calendarView.context, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource (android.R.layout.simple_list_item_1);
    for (String reading : readings) {
     adapter.add (reading);
    }
    sp.setAdapter (adapter);
    // readingIndex counts from 1, while spinner positions count from 0.
    sp.setSelection (calendarView.readingIndex - 1);
    sp.setOnItemSelectedListener (new ReadingSelectedListener (CalendarRefreshTask.this));
   }
  }
  catch (Exception ex) {
   // Any failure is only logged, and the cells filled so far stay as they are.
   Log.e ("DevotionalCalendarPicker", "Error refreshing view", ex);
  }
 }

 final CalendarView calendarView;
}
