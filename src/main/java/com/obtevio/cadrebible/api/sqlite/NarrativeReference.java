/*
 * Holds a position in a SqliteBible as division, book, chapter and verse, each starting at 1, and
 * moves it through the book. Methods that need counts or names look the bible up through
 * BookFactory by the book id with type "Other". advance and retreat step the smallest unit the
 * segment level allows and roll over into the next or previous chapter, book or division.
 * parseReference reads text led by the bible's short title, toString writes the title first, and
 * toMap and fromMap carry the four numbers.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.util.Log;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.util.HashMap;
import java.util.Map;

public class NarrativeReference extends Passage {

  protected NarrativeReference() {
  }

  public NarrativeReference(final String type, final String bookName) {
    super("Other", bookName);
  }

  @Override
  public Map<String, Object> toMap() {
    final HashMap<String, Object> map = new HashMap<String, Object>();
    // The book id is stored under "BookName" and the type under "BookType"; fromMap reads back
    // only the four numbers.
    map.put("BookName", getBookId());
    map.put("BookType", getType());
    map.put("Division", getDivision());
    map.put("Book", getBook());
    map.put("Chapter", getChapter());
    map.put("Verse", getVerse());
    return map;
  }

  @Override
  public void parseReference(final String reference) {
    final SqliteBible bible = (SqliteBible) BookFactory.getInstance().getBookOfType(getBookId(), "Other");
    // Expects the short title, one separator, a name, a space and a chapter number; with title
    // "T", "T Some Name 12" gives name "Some Name" and chapter 12. A non-numeric chapter or text
    // with no space throws.
    final String truncated = reference.substring(bible.getBookInfo().getShortTitle().length() + 1);
    final int space = truncated.lastIndexOf(" ");
    final String narrative = truncated.substring(0, space);
    final int chapter = Integer.parseInt(truncated.substring(space + 1));
    // Only division and book come from the parsed name; the chapter is the trailing number and the
    // verse is reset to 1.
    final NarrativeReference parsed = (NarrativeReference) bible.parsePassage(narrative);
    setDivision(parsed.getDivision());
    setBook(parsed.getBook());
    setChapter(chapter);
    setVerse(1);
  }

  @Override
  public boolean advance(final int segmentLevel) {
    // Levels are 4 verse, 3 chapter, 2 book and 1 division, and a unit is only stepped when the
    // level reaches it. For example, at level 3 in the last chapter of book 2 of 10, the verse
    // step is skipped and the chapter cannot grow, so the book becomes 3 with chapter and verse 1.
    final SqliteBible bible = (SqliteBible) BookFactory.getInstance().getBookOfType(getBookId(), "Other");
    if (bible != null) {
      final int verseCount = bible.verseCount(getDivision(), getBook(), getChapter());
      if (segmentLevel >= 4 && getVerse() < verseCount) {
        setVerse(getVerse() + 1);
        return true;
      }
      final int chapterCount = bible.getChapterCount(getDivision(), getBook());
      if (segmentLevel >= 3 && getChapter() < chapterCount) {
        setChapter(getChapter() + 1);
        setVerse(1);
        return true;
      }
      final int bookCount = bible.getBookCount(getDivision());
      if (segmentLevel >= 2 && getBook() < bookCount) {
        setBook(getBook() + 1);
        setChapter(1);
        setVerse(1);
        return true;
      }
      final int divisions = bible.getDivisionCount();
      if (segmentLevel >= 1 && getDivision() < divisions) {
        setDivision(getDivision() + 1);
        setBook(1);
        setChapter(1);
        setVerse(1);
        return true;
      }
    }
    // Reached when the bible is not found or every allowed unit is already at its last value.
    return false;
  }

  @Override
  public boolean fromMap(final Map<String, Object> map, final boolean validate) {
    // Ends true only when validate is set and all four numbers lie in range.
    boolean valid = false;
    try {
      // A missing key unboxes null and a wrong type fails the cast; both reach the catch, which
      // logs before any setter runs.
      final int division = (Integer) map.get("Division");
      final int book = (Integer) map.get("Book");
      final int chapter = (Integer) map.get("Chapter");
      final int verse = (Integer) map.get("Verse");
      if (validate) {
        final SqliteBible bible = (SqliteBible) BookFactory.getInstance().getBookOfType(getBookId(), "Other");
        // The && chain stops at the first failed check, so each count is only asked for once its
        // parent numbers are in range.
        valid = division >= 1 && division <= bible.getDivisionCount() && book >= 1
            && book <= bible.getBookCount(division) && chapter >= 1 && chapter <= bible.getChapterCount(division, book)
            && verse >= 1 && verse <= bible.verseCount(division, book, chapter);
      }
      if (!validate || valid) {
        setDivision(division);
        setBook(book);
        setChapter(chapter);
        setVerse(verse);
      }
    }
    catch (final Exception ex) {
      Log.e("NarrativeReference", "Unable to parse reference map", ex);
    }
    return valid;
  }

  @Override
  public boolean advance() {
    // Level 3 moves a whole chapter, rolling over into later books and divisions.
    return advance(3);
  }

  @Override
  public boolean retreat() {
    // Level 3 moves back a whole chapter, rolling back into earlier books and divisions.
    return retreat(3);
  }

  @Override
  public Passage newInstance() {
    // Returns a copy at the same position, not one at the start.
    return duplicate();
  }

  /**
   * Mirror of advance: steps back one unit and lands on the last verse of the new chapter. Returns
   * false when already at 1:1:1:1 for the allowed levels.
   */
  public boolean retreat(final int segmentLevel) {
    final SqliteBible bible = (SqliteBible) BookFactory.getInstance().getBookOfType(getBookId(), "Other");
    if (bible != null) {
      if (segmentLevel >= 4 && getVerse() > 1) {
        setVerse(getVerse() - 1);
        return true;
      }
      if (segmentLevel >= 3 && getChapter() > 1) {
        setChapter(getChapter() - 1);
        // Each count is read after the setter above it, so it belongs to the chapter, book or
        // division just moved to.
        setVerse(bible.verseCount(getDivision(), getBook(), getChapter()));
        return true;
      }
      if (segmentLevel >= 2 && getBook() > 1) {
        setBook(getBook() - 1);
        setChapter(bible.getChapterCount(getDivision(), getBook()));
        setVerse(bible.verseCount(getDivision(), getBook(), getChapter()));
        return true;
      }
      if (segmentLevel >= 1 && getDivision() > 1) {
        setDivision(getDivision() - 1);
        setBook(bible.getBookCount(getDivision()));
        setChapter(bible.getChapterCount(getDivision(), getBook()));
        setVerse(bible.verseCount(getDivision(), getBook(), getChapter()));
        return true;
      }
    }
    return false;
  }

  /**
   * Puts the book id, type and four position numbers into a new object, so moving the duplicate
   * leaves this one where it is.
   */
  public NarrativeReference duplicate() {
    final NarrativeReference r = new NarrativeReference();
    r.setBookId(getBookId());
    r.setType(getType());
    r.setDivision(getDivision());
    r.setBook(getBook());
    r.setChapter(getChapter());
    r.setVerse(getVerse());
    return r;
  }

  @Override
  public String toString() {
    // Short title, a space, then the bible's own formatting of this position; the bible must be
    // found or this throws.
    final SqliteBible bible = (SqliteBible) BookFactory.getInstance().getBookOfType(getBookId(), "Other");
    return new StringBuilder(String.valueOf(bible.getBookInfo().getShortTitle())).append(" ").append(bible.formatReference(this)).toString();
  }

}
