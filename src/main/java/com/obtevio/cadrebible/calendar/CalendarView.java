package com.obtevio.cadrebible.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Refreshable;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.Date;
import java.util.Map;

/**
 * Calendar page for a devotional book: builds the toolbar buttons and the month grid, and reports
 * chosen days back through the chapter listener.
 */
public class CalendarView implements Refreshable, PanelProvider {

 /**
  * One static handler shared by all instances, so every refresh is queued on the thread that
  * loaded this class.
  */
 private static Handler handler = new Handler();

 /**
  * Constructor
  * 
  * @param context
  *         the context for this view
  * @param layoutStyle
  *         the layout style
  * @param ref
  *         the initial devotional reference
  * @param minDate
  *         the minimum date available for viewing
  * @param maxDate
  *         the maximum date available for viewing
  * @param listener
  *         the chapter listener, used for callbacks (may be null)
  */
 public CalendarView (Context context, int layoutStyle, DevotionalReference ref, Date minDate, Date maxDate,
    ChapterListener listener) {
  super ();
  this.context = context;
  this.layoutStyle = layoutStyle;
  callback = listener;
  // With no reference, the view opens on today and the first reading.
  if (ref == null) {
   selectedDate = new Date ();
   reference = new DevotionalReference ();
   reference.setFromDate (selectedDate);
   readingIndex = 1;
  }
  else {
   // A copy is held, so changes made here never alter the caller's reference.
   reference = ref.copyWithDaysPerChapter ();
   selectedDate = ref.getDate ();
   readingIndex = ref.getReading ();
  }
  DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (reference.getBookId (),
     reference.getType ());
  // Only one listener is kept per book, so the old one is released before this view registers
  // itself.
  if (book != null) {
   book.releaseListener ();
   book.setUpdateListener (CalendarView.this);
  }

  this.minDate = minDate;
  this.maxDate = maxDate;
 }

 /**
  * Set full tick icon
  * 
  * @param button
  *         the button on which to set the icon
  */
 final void setFullIcon (Button button) {
  button.setCompoundDrawablesWithIntrinsicBounds (null, null, null, context.getResources ().getDrawable (
     R.drawable.tick_full));
 }

 /**
  * Set partial tick icon
  * 
  * @param button
  *         the button on which to set the icon
  */
 final void setPartialIcon (Button button) {
  button.setCompoundDrawablesWithIntrinsicBounds (null, null, null, context.getResources ().getDrawable (
     R.drawable.tick_partial));
 }

 /**
  * Set mixed tick icon
  * 
  * @param button
  *         the button on which to set the icon
  */
 final void setMixedIcon (Button button) {
  button.setCompoundDrawablesWithIntrinsicBounds (null, null, null, context.getResources ().getDrawable (
     R.drawable.tick_mixed));
 }

 /**
  * Clear tick icon
  * 
  * @param button
  *         the button on which to clear the icon
  */
 final void clearIcon (Button button) {
  button.setCompoundDrawablesWithIntrinsicBounds (null, null, null, null);
 }

 /**
  * The refresh is posted rather than run at once, so it happens after the current event and after
  * the main view has been inflated.
  */
 final void refreshView () {
  handler.post (new CalendarRefreshTask (CalendarView.this));
 }

 /**
  * Get primary toolbar views
  * 
  * @return an array of Views
  */
 @Override
 public View[] getPrimaryViews () {
  SharedPreferences prefs = Utils.getPreferences ();
  // Looks up the theme's toolbar tint to choose a light or dark icon set, so the icon contrasts
  // with the toolbar.
  String selectedTheme = prefs.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
  Map<String, Object> colours = Utils.getSettings (prefs.getString ("Themes_" + selectedTheme, Utils.getStringSetting ("Themes_"
     + selectedTheme)));
  int result = Utils.parseColour (colours, "ToolbarTint");
  float hsv[] = {
     1.0f, 0, 0
  };
  Color.colorToHSV (result, hsv);

  ImageButton ib = new ImageButton (context);
  // A brightness (HSV value) under 0.5 counts as a dark toolbar and gets the light icon; layout
  // style 1 shows the menu icon instead of the home icon.
  if (hsv[2] < 0.5) {
   ib.setImageResource (layoutStyle == 1 ? R.drawable.menu_show_3_light
      : R.drawable.home_light);
  }
  else {
   ib.setImageResource (layoutStyle == 1 ? R.drawable.menu_show_3
      : R.drawable.home);
  }

  ib.setBackgroundResource (R.drawable.menu_button);
  ib.setOnClickListener (new FirstButtonListener (CalendarView.this));

  return new View[] {
    ib
  };
 }

 /**
  * Get secondary toolbar views
  * 
  * @return an array of Views
  */
 @Override
 public View[] getSecondaryViews () {
  // This view has no secondary toolbar views.
  return null;
 }

 /**
  * Get tertiary toolbar views
  * 
  * @return an array of Views
  */
 @Override
 public View[] getTertiaryViews () {
  SharedPreferences prefs = Utils.getPreferences ();
  String selectedTheme = prefs.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
  Map<String, Object> colours = Utils.getSettings (prefs.getString ("Themes_" + selectedTheme, Utils.getStringSetting ("Themes_"
     + selectedTheme)));
  int result = Utils.parseColour (colours, "ToolbarTint");
  float hsv[] = {
     1.0f, 0, 0
  };
  // Same dark/light test as the primary toolbar, applied to the settings icon.
  Color.colorToHSV (result, hsv);

  ImageButton ib = new ImageButton (context);
  if (hsv[2] < 0.5) {
   ib.setImageResource (R.drawable.dark_settings);
  }
  else {
   ib.setImageResource (R.drawable.settings);
  }

  ib.setBackgroundResource (R.drawable.menu_button);
  ib.setOnClickListener (new SecondButtonListener (CalendarView.this));

  return new View[] {
    ib
  };
 }

 /**
  * Get main view
  * 
  * @return the main view
  */
 @Override
 public View getMainView () {
  // The view is inflated again on every call, and the refresh then fills in the new copy.
  calendarView = ((LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate (
     R.layout.calendar_view, null);

  // fill in any details dynamically here
  refreshView ();

  return calendarView;
 }

 /**
  * Refresh the view
  */
 @Override
 public void refresh () {
  refreshView ();
 }

 /**
  * Re-register this view as the listener of the reference's book
  */
 public void saveReference () {
  DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (reference.getBookId (),
     reference.getType ());
  if (book != null) {
   book.releaseListener ();
   book.setUpdateListener (CalendarView.this);
  }
 }

 View calendarView;

 final Context context;
 final int layoutStyle;;
 final ChapterListener callback;

 /**
  * Any date within the month being shown; the grid is built from its month, and one date is
  * highlighted only when it equals this value exactly.
  */
 Date selectedDate;

 final DevotionalReference reference;

 /**
  * Reading number starting at 1, matching the spinner position plus one.
  */
 int readingIndex;

 final Date minDate;
 final Date maxDate;
}
