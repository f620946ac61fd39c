/*
 * Looks up positions in a named reading chronology stored in a read-only SQLite file in the
 * library directory; each Chronology row is one step with a start and end division, book, chapter
 * and verse, ordered by ID. One shared instance is created on first use. findStartReference gives
 * the start of the first step in a set of division:book pairs. findStep moves a reference one
 * verse on, or to the next selected step's start. findEndReference gives the end of the last step
 * ending in the final selected book. The book sequence these use is cached in planVerses, planBook
 * and planSelection until the book or selection changes.
 */
package com.obtevio.cadrebible.plan.chronology;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChronologyDatabase {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static ChronologyDatabase instance   = null;

    /**
     * Opened once in the constructor and never closed here; every query method reads from it.
     */
    private final SQLiteDatabase      database;
    /**
     * Filled by getBookSequence and rebuilt whenever the book or selection differs from the ones
     * it was built for.
     */
    private String[]                  planVerses;
    /**
     * Key for the planVerses cache, compared by object identity, so an equal but different
     * BaseBook instance forces a rebuild.
     */
    private BaseBook                  planBook;
    /**
     * Second cache key, compared with TextUtils.equals so a null selection can be cached too.
     */
    private String                    planSelection;

    private ChronologyDatabase() {
        // Without localized collator support, SQLite needs no Android locale metadata in the file;
        // a missing or unreadable file makes openDatabase throw out of getInstance.
        database = SQLiteDatabase.openDatabase(String.format("%s%sChronology.cdb", Utils.getLibraryDirectory(), File.separator), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each opening
     * the file.
     */
    public static ChronologyDatabase getInstance() {
        if (instance == null) {
            synchronized (ChronologyDatabase.class) {
                if(instance == null) {
                    instance = new ChronologyDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the last book of the resolved selection and copies into a copy of startReference the
     * end of the highest-ID step of this chronology ending in that book. For example, if the
     * sequence ends in a book that parses to division 2, book 26, the query binds "2" and "26".
     * With no matching row the copy comes back unchanged, which SpecifiedOrder reads as no match.
     */
    public Passage findEndReference(final String chronologyName, final BaseBook book, final String selectedBooks, final Passage startReference) {
        Passage result = startReference.copy();

        // An empty sequence makes the index -1 and throws.
        final String[] bookList = getBookSequence(book, selectedBooks);
        Passage lastVerse = book.parsePassage(bookList[bookList.length - 1]);

        final String sql = "SELECT c.ID, EndDivision, EndBook, EndChapter, EndVerse FROM Chronology c INNER JOIN ChronologyName cn ON cn.ID = c.ChronologyId WHERE cn.Name = ? AND c.EndDivision = ? AND c.EndBook = ? ORDER BY c.ID DESC LIMIT 1";

        // Only division and book are matched; ORDER BY ID DESC LIMIT 1 keeps the latest such step
        // when several end in the same book.
        Cursor cur = database.rawQuery(sql, new String[]{chronologyName, ""+lastVerse.getDivision(), ""+lastVerse.getBook()});
        if (cur != null) {
            if (cur.moveToFirst()) {
                int endDiv = cur.getInt(1);
                int endBook = cur.getInt(2);
                int endChapter = cur.getInt(3);
                int endVerse = cur.getInt(4);

                // Set the reference
                result.setDivision(endDiv);
                result.setBook(endBook);
                result.setChapter(endChapter);
                result.setVerse(endVerse);
            }
            cur.close();
        }

        return result;
    }

    /**
     * selectedBooks is not bound but pasted into the IN list, so it must already be SQL text such
     * as "'1:1','1:3'", the form SpecifiedOrder builds. The start of the lowest-ID step whose
     * start division and book join to one of those strings is copied into a copy of
     * startReference; with no row the copy is unchanged.
     */
    public Passage findStartReference(final String chronologyName, final Passage startReference, final String selectedBooks) {
        Passage result = startReference.copy();

        String sql = String.format("SELECT StartDivision, StartBook, StartChapter, StartVerse FROM Chronology WHERE ChronologyId = (SELECT ID FROM ChronologyName WHERE Name = ?) AND StartDivision || ':' || StartBook IN (%s) ORDER BY ID", selectedBooks);
        Cursor cur = database.rawQuery(sql, new String[]{chronologyName});
        if (cur != null) {
            if (cur.moveToFirst()) {
                // Populate the reference
                result.setDivision(cur.getInt(0));
                result.setBook(cur.getInt(1));
                result.setChapter(cur.getInt(2));
                result.setVerse(cur.getInt(3));
            }
            cur.close();
        }

        return result;
    }

    public ChronologyStep findStep(final String chronologyName, final BaseBook book, final String selectedBooks, final long chronologyId, final Passage startReference) {
        ChronologyStep result = null;
        Passage reference = startReference.copy();
        // The statement uses numbered parameters so the chapter (?4) and verse (?5) values are
        // bound once and reused in both range tests.
        String[] params = new String[] {chronologyName, ""+reference.getDivision(), ""+reference.getBook(), ""+reference.getChapter(), ""+reference.getVerse(), ""+chronologyId};

        // Division and book are range-checked on their own; chapter and verse are compared together,
        // so any verse of a middle chapter falls inside the step.
        String sql = "SELECT c.ID, EndDivision, EndBook, EndChapter, EndVerse FROM Chronology c INNER JOIN ChronologyName cn ON cn.ID = c.ChronologyId WHERE cn.Name = ?1 AND ?2 BETWEEN c.StartDivision AND c.EndDivision AND ?3 BETWEEN c.StartBook AND c.EndBook AND (?4 > c.StartChapter OR (?4 = c.StartChapter AND ?5 >= c.StartVerse)) AND (?4 < c.EndChapter OR (?4 = c.EndChapter AND ?5 <= c.EndVerse)) AND c.ID >= ?6 ORDER BY c.ID";
        Cursor cur = database.rawQuery(sql, params);
        if (cur != null) {
            if (cur.moveToFirst()) {
                // ID of the lowest-ID step at or after chronologyId that contains the reference;
                // it becomes the step ID of a move within this step.
                int chronId = cur.getInt(0);
                int endDiv = cur.getInt(1);
                int endBook = cur.getInt(2);
                int endChapter = cur.getInt(3);
                int endVerse = cur.getInt(4);

                // The reference only moves when it is in the step's end division and book;
                // otherwise result stays null and callers fall back.
                if (reference.getDivision() == endDiv && reference.getBook() == endBook) {
                    if (reference.getChapter() == endChapter) {
                        // If not the last verse of the chapter, just bump it
                        if(reference.getVerse() < endVerse) {
                            // Returns the next verse in this chronology step
                            reference.setVerse(reference.getVerse() + 1);
                            result = new ChronologyStep(chronId, reference);
                        } else {
                            // End of this step. Get the first verse in next chronology step
                            int nextStartDiv, nextStartBook, nextStartChapter, nextStartVerse;

                            // Keeps the step's last verse as the from-position before reference is
                            // moved to the next step's start.
                            Passage fromReference = reference.copy();

                            // Later steps of the same chronology in ascending ID order; the first
                            // row is the step that comes next.
                            sql = "SELECT c.ID, StartDivision, StartBook, StartChapter, StartVerse FROM Chronology c INNER JOIN ChronologyName cn ON cn.ID = c.ChronologyId WHERE cn.Name = ? AND c.ID > ? ORDER BY c.ID";
                            String[] bkParams = {chronologyName, "" + chronId};

                            Cursor cur2 = database.rawQuery(sql, bkParams);
                            if (cur2 != null) {
                                if (cur2.moveToFirst()) {
                                    chronId = cur2.getInt(0);
                                    nextStartDiv = cur2.getInt(1);
                                    nextStartBook = cur2.getInt(2);
                                    nextStartChapter = cur2.getInt(3);
                                    nextStartVerse = cur2.getInt(4);

                                    // A step starting in another book is only taken if that book
                                    // is in the selection; otherwise later rows are tried in turn.
                                    if (nextStartDiv != reference.getDivision() || nextStartBook != reference.getBook()) {
                                        // Check the list
                                        final List<String> bookList = Arrays.asList(getBookSequence(book, selectedBooks));

                                        // find next one in the book
                                        while(bookList.indexOf(book.getBookName(nextStartDiv, nextStartBook)) == -1 && cur2.moveToNext()) {
                                            nextStartDiv = cur2.getInt(1);
                                            nextStartBook = cur2.getInt(2);
                                            nextStartChapter = cur2.getInt(3);
                                            nextStartVerse = cur2.getInt(4);
                                        }

                                        // If the rows run out without reaching a selected book,
                                        // reference keeps the old position, so the returned step's
                                        // reference equals startReference and SpecifiedOrder falls
                                        // back to canonical order.
                                        if (bookList.indexOf(book.getBookName(nextStartDiv, nextStartBook)) >= 0) {
                                            reference.setDivision(nextStartDiv);
                                            reference.setBook(nextStartBook);
                                            reference.setChapter(nextStartChapter);
                                            reference.setVerse(nextStartVerse);
                                        }
                                    } else {
                                        // Still in the same book, so only chapter and verse
                                        // change.
                                        reference.setChapter(nextStartChapter);
                                        reference.setVerse(nextStartVerse);
                                    }
                                    // The same Passage object is passed as both reference and
                                    // toReference.
                                    result = new ChronologyStep(chronId, reference, fromReference, reference);
                                } else {
                                    // No rows left
                                    Log.w("ReadingPlan", "No next reference found in Chronology " + chronologyName + " for " + startReference + " in " + book.getBookId());
                                }
                                cur2.close();
                            } else {
                                Log.w("ReadingPlan", "No cursor in Chronology " + chronologyName + " for " + startReference + " in " + book.getBookId());
                            }
                        }
                    } else {
                        // Get next chapter
                        int verseCountInChapter = book.verseCount(reference.getDivision(), reference.getBook(), reference.getChapter());
                        if (reference.getVerse() < verseCountInChapter) {
                            reference.setVerse(reference.getVerse() + 1);
                        } else {
                            reference.setChapter(reference.getChapter() + 1);
                            reference.setVerse(1);
                        }

                        result = new ChronologyStep(chronId, reference);
                    }
                }
            }
            cur.close();
        }

        return result;
    }

    /**
     * Resolves a selection into book names. A section name gives that section's book names; a
     * title gives one label per book of that division; anything else gives every label across all
     * divisions.
     */
    protected String[] getBookSequence(final BaseBook book, final String selection) {
        // Rebuilt when nothing is cached yet or when the book or selection differs from the cached
        // ones; otherwise the same array is returned again.
        if(planVerses == null || planBook != book || !TextUtils.equals(planSelection, selection)) {
            planBook = book;
            planSelection = selection;
            final List<String> sections = Arrays.asList(book.getSectionNames());
            final List<String> titles = Arrays.asList(book.getTitles());

            // indexOf is zero-based while getBookNamesInSection takes a one-based section number,
            // hence the +1.
            if(sections.indexOf(selection) >= 0) {
                planVerses = book.getBookNamesInSection(sections.indexOf(selection) + 1);
            } else if(titles.indexOf(selection) >= 0) {
                // A title's position, plus one, is taken as the division number.
                int division = titles.indexOf(selection) + 1;
                int limit = book.getBookCount(division);
                planVerses = new String[limit];
                // The pre-increment fills slot i with book i+1: a division of 3 books gives books
                // 1, 2 and 3 in slots 0, 1 and 2.
                for(int i = 0; i < limit;) {
                    planVerses[i] = book.getBookName(division, ++i);
                }
            } else {
                // The first pass only counts books across all divisions to size the array; the
                // second fills it in division then book order.
                int i = 0;
                int divisionsLimit = book.getDivisionCount();
                for(int divisions = 1; divisions <= divisionsLimit; divisions++) {
                    i += book.getBookCount(divisions);
                }

                planVerses = new String[i];
                i = 0;
                for(int divisions = 1; divisions <= divisionsLimit; divisions++) {
                    int bookLimit = book.getBookCount(divisions);
                    for(int bookNumber = 1; bookNumber <= bookLimit;) {
                        planVerses[i++] = book.getBookName(divisions, bookNumber++);
                    }
                }
            }
        }

        return planVerses;
    }

    /**
     * Returns all chronology names sorted by name, or an empty array when there are none or no
     * cursor is returned.
     */
    public String[] getChronologyNames() {
        String[] result = null;
        ArrayList<String> names = new ArrayList<String>();

        Cursor cur = database.rawQuery("SELECT Name from ChronologyName ORDER BY Name", null);
        if (cur != null) {
            while (cur.moveToNext()) {
                names.add(cur.getString(0));
            }

            cur.close();
        }

        result = names.toArray(new String[] {});

        return result;
    }
}
