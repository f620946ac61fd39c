package com.obtevio.cadrebible.calendar;

import android.util.Log;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Devotional reference
 * 
 */
public class DevotionalReference extends Passage {

 /**
  * Protected constructor
  */
 protected DevotionalReference () {
  super ();
  reading = 1;
 }

 /**
  * Constructor
  * 
  * @param bookId
  *         the bookId
  */
 public DevotionalReference (String type, String bookId) {
  super ("Devotional", bookId);
  reading = 1;
 }

 /**
  * Convert reference to its corresponding Map represenation using the fields as key names, see fromMap
  * 
  * @return the map
  */
 @Override
 public Map<String, Object> toMap () {
  Map<String, Object> results = new HashMap<String, Object> ();
  results.put ("Division", getDivision ());
  results.put ("Book", getBook ());
  results.put ("Chapter", getChapter ());
  results.put ("Verse", getVerse ());
  results.put ("Reading", getReading ());
  return results;
 }

 /**
  * Set reference from string formatted as returned by the toString() method.
  * 
  * @param string
  *         the string containing the reference with the title prefixed
  */
 @Override
 public void parseReference (String string) {
  DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (getBookId (), "Devotional");
  String title = book.getBookInfo ().getTitle ();
  int titleLen = title.length ();
  List<String> readings = Arrays.asList (book.getReadings ());
  // The input must start with the book title and one separator character; the date part then runs
  // up to any "(reading)" suffix.
  String dateString = string.substring (titleLen + 1).trim ();
  if (dateString.indexOf ("(") >= 0) {
   dateString = dateString.substring (0, dateString.indexOf ("(")).trim ();
  }
  DateFormat sdf = new SimpleDateFormat ("MMMM dd, yyyy", Locale.ENGLISH);
  try {
   setFromDate (sdf.parse (dateString));
  }
  catch (Exception e) {
   Log.e ("DevotionalReference", "Unable to set from date parsing string " + string, e);
  }
  // The reading name inside parentheses is matched to its position in the list; a name that is not
  // found gives index -1 + 1 = 0.
  if ((readings.size () > 1) && ((string.indexOf ("(") >= 0) & (string.indexOf (")") >= 0))) {
   setReading (readings.indexOf (string.substring (string.indexOf ("(") + 1, string.indexOf (")"))) + 1);
  }
 }

 /**
  * Set reference to events on specified date
  * 
  * @param from
  *         the date to convert to a reference
  */
 public void setFromDate (Date from) {
  Calendar cal = Calendar.getInstance ();
  cal.setTime (from);
  setDivision (cal.get (Calendar.YEAR));
  setBook (cal.get (Calendar.MONTH) + 1);
  // Each day takes readingsPerDay chapter slots. For example, with 3 per day, day 5 maps to
  // chapter 5*3-2 = 13.
  int dayNo = (cal.get (Calendar.DATE) * getReadingsPerDay ()) - (getReadingsPerDay () - 1);
  Log.d ("DevotionalReference", "Chapter is " + dayNo);
  setChapter (dayNo);
  setVerse (cal.get (Calendar.HOUR_OF_DAY));
  // Hour 0 (midnight) is stored as verse 1, so the verse always stays 1 or more.
  if (getVerse () == 0) {
   setVerse (1);
  }
  setReading (1);
 }

 /**
  * Move on to the next reading or period, see advance()
  * 
  * @return false if that passes the end date
  */
 @Override
 public boolean advance (int level) {
  return advance ();
 }

 /**
  * Parse Map to populate Reference. If parse unsuccessful nothing is changed.
  * 
  * @param vals
  *         the Map to parse
  */
 @Override
 public boolean fromMap (Map<String, Object> vals, boolean doValidate) {
  boolean isValid = false;
  try {
   int division = ((Integer) (vals.get ("Division"))).intValue ();
   // A year of 2000 or more is treated as absolute and made relative to this year. For example, if
   // the current year is 2024, then 2025 becomes 2.
   if (division >= 2000) {
    // convert an absolute year to a relative division
    Calendar cal = Calendar.getInstance ();
    division = division - (cal.get (Calendar.YEAR) - 1);
   }
   int book = ((Integer) (vals.get ("Book"))).intValue ();
   int chapter = ((Integer) (vals.get ("Chapter"))).intValue ();
   int verse = ((Integer) (vals.get ("Verse"))).intValue ();
   // An older map with no Reading entry falls back to reading 1.
   int reading = vals.get ("Reading") == null ? 1 : ((Integer) (vals.get ("Reading"))).intValue ();
   if (doValidate) {
    DevotionalDatabase book2 = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (getBookId (),
       "Devotional");
    String[] readings = book2.getReadings ();
    int maxReading = readings == null ? 1 : readings.length;
    isValid = ((division >= 1) && (division <= book2.getDivisionCount ())
       && (book >= 1) && (book <= book2.getBookCount (division))
       && (chapter >= 1) && (chapter <= book2.getChapterCount (division, book))
       && (verse >= 1) && (verse <= book2.verseCount (division, book, chapter))
       && (reading >= 1) && (reading <= maxReading));
   }
   // Without validation the values are always applied, yet false is still returned.
   if (!doValidate || isValid) {
    setDivision (division);
    setBook (book);
    setChapter (chapter);
    setVerse (verse);
    setReading (reading);
   }
  }
  catch (Exception ex) {
   Log.e ("DevotionalReference", "Unable to parse reference map", ex);
  }
  return isValid;
 }

 /**
  * Move on to the next reading, or to the next period once all readings of the day are done
  * 
  * @return false if the next period is after the end date
  */
 @Override
 public boolean advance () {
  boolean result = true;
  Calendar cal = Calendar.getInstance ();
  DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (getBookId (), "Devotional");
  String[] readings = book.getReadings ();
  int period = Integer.parseInt (book.normalizeName ("DevotionalPeriod"));
  String endDate = book.normalizeName ("DevotionalEndDate");
  // Year 0000 marks a date that repeats every year; it becomes year 0001, which SimpleDateFormat
  // can parse.
  if (endDate.startsWith ("0000")) {
   endDate = "0001" + endDate.substring (4);
  }
  // The end date covers its whole final day.
  endDate += " 23:59:59";
  DateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
  Date end;
  try {
   end = sdf.parse (endDate);
  }
  catch (Exception ex) {
   end = new Date ();
  }
  boolean inc = true;
  if (readings.length > 1) {
   if (getReading () < readings.length) {
    setReading (getReading () + 1);
    inc = false;
   }
  }
  if (inc) {
   // getDate gives the reference's day and hour, in the calendar year even where the division is
   // relative to the start year (as fromMap leaves it); a devotional that repeats every year is
   // dated in year 1, as its end date is.
   cal.setTime (getDate ());
   if (endDate.startsWith ("0001")) {
    cal.set (Calendar.YEAR, 1);
   }
   cal.add (Calendar.DAY_OF_MONTH, period);
   // When the new date would pass the end, the reading is still reset to 1 but the date stays the
   // same.
   setReading (1);
   if (cal.getTime ().after (end)) {
    result = false;
   }
   else {
    Log.d ("DevotionalReference", cal.toString ());
    setFromDate (cal.getTime ());
   }
  }
  return result;
 }

 /**
  * Move back to the previous reading, or to the previous period when at the first reading of the day
  * 
  * @return false if the previous period is before the start date
  */
 @Override
 public boolean retreat () {
  boolean result = true;
  Calendar cal = Calendar.getInstance ();
  DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (getBookId (), "Devotional");
  String[] readings = book.getReadings ();
  int period = Integer.parseInt (book.normalizeName ("DevotionalPeriod"));
  String startDate = book.normalizeName ("DevotionalStartDate");
  if (startDate.startsWith ("0000")) {
   startDate = "0001" + startDate.substring (4);
  }
  DateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd", Locale.ENGLISH);
  Date start;
  try {
   start = sdf.parse (startDate);
  }
  catch (Exception ex) {
   start = new Date ();
  }
  cal.setTime (getDate ());
  if (startDate.startsWith ("0001")) {
   cal.set (Calendar.YEAR, 1);
  }
  boolean dec = true;
  if (readings.length > 1) {
   if (getReading () > 1) {
    setReading (getReading () - 1);
    dec = false;
   }
  }
  if (dec) {
   cal.add (Calendar.DAY_OF_MONTH, period * -1);
   if (cal.getTime ().before (start)) {
    result = false;
   }
   else {
    Log.d ("DevotionalReference", cal.toString ());
    setFromDate (cal.getTime ());
   }
   // After stepping back a day, the reference lands on the last reading, even when the start date
   // blocked the move.
   setReading (readings.length);
  }
  return result;
 }

 /**
  * Get a copy set to the first reading of today
  * 
  * @return the reference copy set to today
  */
 @Override
 public Passage copyToStart () {
  DevotionalReference result = (DevotionalReference) newInstance ();
  result.setFromDate (new Date ());
  result.setReading (1);
  return result;
 }

 /**
  * Create a new instance of the object with same parameter values
  * 
  * @return a new copy of the object
  */
 @Override
 protected Passage newInstance () {
  DevotionalReference t = new DevotionalReference ();
  t.setBookId (getBookId ());
  t.setType (getType ());
  t.setDivision (getDivision ());
  t.setBook (getBook ());
  t.setChapter (getChapter ());
  t.setVerse (getVerse ());
  t.setReading (getReading ());
  t.setReadingsPerDay (getReadingsPerDay ());
  return t;
 }

 /**
  * Check if this object has the same parameter values as object pass in
  * 
  * @param second
  *         the other object
  */
 @Override
 public boolean equals (Object second) {
  boolean result = false;
  if ((second != null) && (second.getClass ().equals (getClass ()))) {
   DevotionalReference t = (DevotionalReference) second;
   result = (t.getBookId ().equals (getBookId ())) && (t.getType ().equals (getType ())) && (t.getDivision () == getDivision ())
      && (t.getBook () == getBook ()) && (t.getChapter () == getChapter ()) && (t.getReading () == getReading ());
  }
  return result;
 }

 @Override
 public Passage copy () {
  return copyWithDaysPerChapter ();
 }

 /**
  * Set the passage reading
  * 
  * @param reading
  *         the reading (starts at 1)
  */
 public void setReading (int reading) {
  this.reading = reading;
 }

 /**
  * Set the number of readings per day
  * 
  * @param readingsPerDay
  *         the number of readings per day
  */
 public void setReadingsPerDay (int readingsPerDay) {
  this.readingsPerDay = readingsPerDay;
 }

 /**
  * Get reading (usually 1) for this reference
  * 
  * @return the reading (1..)
  */
 public int getReading () {
  return reading;
 }

 /**
  * Get reading count
  * 
  * @return the reading count
  */
 public int getReadingsPerDay () {
  return readingsPerDay;
 }

 /**
  * Get date corresponding to reference
  * 
  * @return the date corresponding to reference
  */
 public Date getDate () {
  Calendar cal = Calendar.getInstance ();
  int year = getDivision ();
  DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (getBookId (), "Devotional");
  int numReadings = book.getReadings ().length;
  // A year under 2000 is a division relative to the start year, or to the current year when no
  // start date is set or the result is still under 2000.
  if (year < 2000) {
   String startDate = book.normalizeName ("DevotionalStartDate");
   if ((startDate == null) || "".equals (startDate)) {
    year = cal.get (Calendar.YEAR);
   }
   else {
    DateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd", Locale.ENGLISH);
    Date start;
    try {
     start = sdf.parse (startDate);
    }
    catch (Exception ex) {
     start = new Date ();
    }
    cal.setTime (start);
    year = cal.get (Calendar.YEAR) + getDivision () - 1;
    if (year < 2000) {
     cal.setTime (new Date ());
     year = cal.get (Calendar.YEAR) + getDivision () - 1;
    }
   }
  }
  if (numReadings > 1) {
   // Turns a chapter slot back into a day, the inverse of setFromDate. For example, with 3
   // readings, chapter 13 gives (3+13)/3 = 5.
   cal.set (year, getBook () - 1, (numReadings + getChapter ()) / numReadings, getVerse (), 0, 0);
  }
  else {
   cal.set (year, getBook () - 1, getChapter (), getVerse (), 0, 0);
  }
  return cal.getTime ();
 }

 /**
  * Copy object
  * 
  * @return a new copy of the object
  */
 public DevotionalReference copyWithDaysPerChapter () {
  DevotionalReference result = (DevotionalReference) super.copy ();
  result.setReadingsPerDay (getReadingsPerDay ());
  return result;
 }

 /**
  * Convert reference to string representation
  * 
  * @return String holding string representation of Reference
  */
 @Override
 public String toString () {
  DevotionalDatabase book = (DevotionalDatabase) BookFactory.getInstance ().getBookOfType (getBookId (), "Devotional");
  return book.getBookInfo ().getTitle () + " " + book.formatReference (this);
 }

 /**
  * Reading
  */
 private int reading = 1;

 /**
  * Number of readings per day
  */
 private int readingsPerDay = 1;
}
