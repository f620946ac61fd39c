/*
 * Pairs a Passage with a timestamp and converts it to and from the text form "<passage>@<date>".
 * toString writes the passage's own text, an @ and the date in a shared pattern. parse splits at
 * the first @, finds the book by trimming trailing words from the passage text until a catalogue
 * short name or title matches, then builds the reference type that fits the book's kind and lets
 * it parse the passage text. An unreadable date falls back to the current time, while text with no
 * @, no matching book or an unhandled kind gives null.
 */
package com.obtevio.cadrebible.browser;

import android.util.Log;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.picker.BibleReference;
import com.obtevio.cadrebible.bible.sqlite.CommentaryReference;
import com.obtevio.cadrebible.crossref.CrossReference;
import com.obtevio.cadrebible.calendar.DevotionalDatabase;
import com.obtevio.cadrebible.calendar.DevotionalReference;
import com.obtevio.cadrebible.dictionary.ui.DictionaryReference;
import com.obtevio.cadrebible.api.sqlite.NarrativeReference;
import com.obtevio.cadrebible.readingplan.ReadingPlanReference;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A passage paired with the date and time of its history entry.
 */
public class ReferenceHistoryItem {
    /**
     * Shared by toString and parse, so stored strings must be read with the same pattern they were
     * written with; changing it makes older stored dates fail to parse and fall back to the
     * current time.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss zzz yyyy", Locale.getDefault());

    private Passage item;
    private Date date;
    
    /**
     * Stamps the passage with the current time.
     */
    public ReferenceHistoryItem(Passage item) {
        this(item, new Date());
    }
    
    public ReferenceHistoryItem(Passage item, Date date) {
        this.item = item;
        // Going through Calendar gives this item its own Date object, so later changes to the
        // caller's Date do not reach it; setDate, by contrast, stores the given object as is.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        this.date = cal.getTime();
    }
    
    public Passage getItem() {
        return item;
    }

    /**
     * Sets the date for the item.
     *
     * @param date The date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Gets the date for the item.
     *
     * @return The date
     */
    public Date getDate() {
        return date;
    }

    public static ReferenceHistoryItem parse(String s) {
        Book book = null;
        Passage ref = null;
        // Only the first @ splits the text; everything after it, including any further @, is
        // treated as the date.
        if (s.indexOf("@") >= 0) {
            String item = s.substring(0, s.indexOf("@"));
            String date = s.substring(s.indexOf("@") + 1);

            // Trims one trailing word per pass and looks the rest up as a short name: for "XYZ
            // John 3" it tries "XYZ John", then "XYZ", and stops once a book is found or no space
            // remains. On this path the full text itself is never looked up.
            if (item.indexOf(" ") != -1) {
                String shortname = item;
                do {
                    shortname = shortname.substring(0, shortname.lastIndexOf(" "));
                    // A leading "Parallel" is looked up as the KJV short name instead.
                    if ("Parallel".equals(shortname))
                        shortname = "KJV";

                    book = BookCatalogue.getInstance().findBook("shortname", shortname);
                } while (!"".equals(shortname) && shortname.indexOf(" ") >= 0 && book == null);
            } else {
                book = BookCatalogue.getInstance().findBook("shortname", item);
            }

            // If no short name matched, the same word-trimming is repeated against book titles
            // through getBook.
            if (book == null) {
                if (item.indexOf(" ") != -1) {
                    String title = item;
                    do {
                        title = title.substring(0, title.lastIndexOf(" "));
                        book = BookCatalogue.getInstance().getBook(title);
                    } while (!"".equals(title) && title.indexOf(" ") >= 0 && book == null);
                } else {
                    book = BookCatalogue.getInstance().getBook(item);
                }
            }

            if (book != null) {
                // Each kind creates its own reference type with the book id; a kind not matched by
                // any branch falls through, and parse returns null.
                if (book.getKind().equals("Bible")) {
                    ref = new BibleReference("Bible", book.getId());
                    boolean isParallel = false;
                    // For a parallel entry, the 9 characters of "Parallel " are replaced by the
                    // found book's short title, so "Parallel John 3" becomes "<short title> John
                    // 3" for the parser; the book id is then overwritten with "_parallel_".
                    if (item.startsWith("Parallel")) {
                        isParallel = true;
                        item = book.getShortTitle() + " " + item.substring(9);
                    }
                    ref.parseReference(item);
                    if (isParallel) {
                        ref.setBookId("_parallel_");
                    }
                    ReferenceHistoryItem r = new ReferenceHistoryItem(ref);
                    // An unparseable date keeps the item but stamps it with the current time,
                    // after logging a warning; the other kinds do the same without logging.
                    try {
                        r.setDate(dateFormat.parse(date));
                        return r;
                    } catch(Exception e) {
                        Log.w("ReferenceHistoryItem", "Date in reference item is not valid: " + date, e);
                        r.setDate(new Date());
                        return r;
                    }
                } else if (book.getKind().equals("Commentary")) {
                    ref = new CommentaryReference("Commentary", book.getId());
                    ref.parseReference(item);
                    ReferenceHistoryItem r = new ReferenceHistoryItem(ref);
                    try {
                        r.setDate(dateFormat.parse(date));
                        return r;
                    } catch(Exception e) {
                        r.setDate(new Date());
                        return r;
                    }
                } else if (book.getKind().equals("Dictionary")) {
                    ref = new DictionaryReference("Dictionary", book.getId());
                    ref.parseReference(item);
                    ReferenceHistoryItem r = new ReferenceHistoryItem(ref);
                    try {
                        r.setDate(dateFormat.parse(date));
                        return r;
                    } catch(Exception e) {
                        r.setDate(new Date());
                        return r;
                    }
                } else if (book.getKind().equals("Cross Reference")) {
                    ref = new CrossReference("Cross Reference", book.getId());
                    ref.parseReference(item);
                    ReferenceHistoryItem r = new ReferenceHistoryItem(ref);
                    try {
                        r.setDate(dateFormat.parse(date));
                        return r;
                    } catch(Exception e) {
                        r.setDate(new Date());
                        return r;
                    }

                } else if (book.getKind().equals("Narrartive")) {
                    // This branch builds a NarrativeReference whose type string is "Other" rather
                    // than the kind name.
                    ref = new NarrativeReference("Other", book.getId());
                    ref.parseReference(item);
                    ReferenceHistoryItem r = new ReferenceHistoryItem(ref);
                    try {
                        r.setDate(dateFormat.parse(date));
                        return r;
                    } catch(Exception e) {
                        r.setDate(new Date());
                        return r;
                    }
                    
                } else if (book.getKind().equals("Devotional")) {
                    ref = new DevotionalReference("Devotional", book.getId());
                    // The book's devotional database is loaded so the number of readings per day
                    // is set on the reference before its text is parsed.
                    DevotionalDatabase currentDb = (DevotionalDatabase)BookFactory.getInstance().getBookOfType(book.getId(), book.getKind());

                    ((DevotionalReference)ref).setReadingsPerDay(currentDb.getReadings().length);
                    ref.parseReference(item);
                    ReferenceHistoryItem r = new ReferenceHistoryItem(ref);
                    try {
                        r.setDate(dateFormat.parse(date));
                        return r;
                    } catch(Exception e) {
                        r.setDate(new Date());
                        return r;
                    }

                } else if (book.getKind().equals("Reading Plan")) {
                    ref = new ReadingPlanReference("Reading Plan", book.getId());
                    ref.parseReference(item);
                    ReferenceHistoryItem r = new ReferenceHistoryItem(ref);
                    try {
                        r.setDate(dateFormat.parse(date));
                        return r;
                    } catch (Exception e) {
                        r.setDate(new Date());
                        return r;
                    }

                }

            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Inverse of parse: writes the passage's text, an @ and the formatted date.
        return getItem().toString() + "@" + dateFormat.format(getDate());
    }
}
