/*
 * Base for every book kind that reads an SQLite file named after the book id with a ".cdb"
 * extension in the library directory. The constructor fills in the catalogue entry, opens the
 * file, and fails if it cannot. Getting the database reopens it if it has been closed. Subclasses
 * supply lookups, parsing and HTML formatting. Shared code steps a passage on by verse, chapter,
 * book and division counts, or finds the next or previous unit through the Content table ordered
 * by ID. It also tracks the current passage and a list of blocked filter names. Closing the book
 * drops it from the BookFactory cache.
 */
package com.obtevio.cadrebible.book;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseBook {
    /**
     * Null until setCurrentPassage is called; it always holds a private copy, so callers cannot
     * change it through a reference they kept.
     */
    private Passage currentPassage;
    /**
     * Filter names that isAllowed rejects; duplicates are kept, so a name added twice needs two
     * removeFilter calls before it is allowed again.
     */
    private final ArrayList<String> filters = new ArrayList<>();
    private final String bookId;
    private Book bookInfo;
    /**
     * Stays null if the file is missing or fails to open, and for a book built with an empty id.
     */
    private SQLiteDatabase database;

    public BaseBook(String bookId) throws InstantiationException {
        // The catalogue may return null here; the other constructor replaces that with a
        // reading-plan entry.
        this(bookId, BookCatalogue.getInstance().getBook(bookId));
    }

    public BaseBook(String bookId, Book bookInfo) throws InstantiationException {
        // An empty id yields an object with a null id, no catalogue entry and no database, and no
        // exception is thrown; the factory builds the parallel book this way.
        if ("".equals(bookId)) {
            this.bookId = null;
        } else {
            this.bookId = bookId;

            if (bookInfo == null) {
                //Books missing from the catalogue get a default entry
                bookInfo = Book.forReadingPlan(bookId);
            }

            this.bookInfo = bookInfo;

            // openDatabase logs failures instead of throwing, so the null check below is what
            // turns a missing or unreadable file into an InstantiationException.
            this.openDatabase();

            if (this.database == null) {
                throw new InstantiationException("Unable to open database");
            }
        }
    }

    public abstract QueryResult search(String phrase, int start, int count);

    public String getBookId() {
        return this.bookId;
    }

    /**
     * setCurrentPassage must have been called first; the result is a fresh copy that the caller
     * may change freely.
     */
    public Passage getCurrentPassage() {
        return currentPassage.copy();
    }

    /**
     * The stored copy is stamped with this book's id and kind, so a passage that came from another
     * book becomes a reference into this one.
     */
    public void setCurrentPassage(Passage passage) {
        currentPassage = passage.copy();
        currentPassage.setBookId(getBookId());
        currentPassage.setType(getBookInfo().getKind());
    }

    /**
     * Null is ignored, so the list never holds null.
     */
    protected void addFilter(String filter) {
        if (filter != null)
            this.filters.add(filter);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry.
     */
    public void removeFilter(String filter) {
        if (filter != null)
            this.filters.remove(filter);
    }

    /**
     * A null filter is never allowed; any other name is allowed unless it is in the list.
     */
    protected boolean isAllowed(String filter) {
        return filter != null && !this.filters.contains(filter);
    }

    public abstract boolean isInRange(Passage passage);

    public abstract String lookupVerse(String name, int index);

    public abstract String formatPassage(Passage reference, String passageStr,
                                         int margin, int footnoteCount, boolean showHeadings, boolean italicize,
                                         String highlightText, String color);

    public abstract String formatPassageFull(Passage reference, String passageStr, int margin, int footnoteCount, boolean justify, boolean hyphenate,
                                             String alignment, boolean showHeadings, boolean showVerseNumbers, String color);

    public abstract String[] getSectionNames();

    public abstract String getDivisionName(int division);

    public abstract String[] getTitles();

    public abstract String[] getBookNamesInSection(int section);

    public abstract int getDivisionCount();

    public abstract int getBookCount(int division);

    public abstract int getChapterCount(int division, int book);

    public abstract int verseCount(int division, int book, int chapter);

    public abstract String getBookShortName(int division, int book);

    public abstract String getBookName(int division, int book);

    public abstract String formatReference(Passage tag);

    public abstract Passage resolvePassage(Passage reference);

    public abstract String normalizeName(String name);

    public abstract Passage getLastPassage(Passage reference);

    public abstract Passage parsePassage(String ref);

    public abstract int[] getVerseCounts();

    /**
     * The default has no commentary audio; subclasses can override this.
     */
    public AudioClip findCommentary(Passage ref) {
        return null;
    }

    public Book getBookInfo() {
        return this.bookInfo;
    }

    /**
     * StudyNote rows whose range covers a passage: the Start bound is at or before it and the End
     * bound at or after it, compared in the order division, book, chapter and verse, so a note
     * spanning chapters or books is found too. Its values are studyNoteArguments(passage).
     */
    protected static final String STUDY_NOTE_COVERS = "(StartDivision < ? OR (StartDivision = ? AND (StartBook < ? OR (StartBook = ? AND (StartChapter < ? OR (StartChapter = ? AND StartVerse <= ?)))))) AND (EndDivision > ? OR (EndDivision = ? AND (EndBook > ? OR (EndBook = ? AND (EndChapter > ? OR (EndChapter = ? AND EndVerse >= ?))))))";

    /**
     * Gives the 14 values in the order of STUDY_NOTE_COVERS: division, division, book, book,
     * chapter, chapter, verse, then the same seven again for the end bound. For division 2, book
     * 3, chapter 4, verse 5 that is "2","2","3","3","4","4","5" repeated.
     */
    protected static String[] studyNoteArguments(Passage passage) {
        String division = "" + passage.getDivision(), book = "" + passage.getBook();
        String chapter = "" + passage.getChapter(), verse = "" + passage.getVerse();
        return new String[] {division, division, book, book, chapter, chapter, verse,
                division, division, book, book, chapter, chapter, verse};
    }

    protected String countQuery(String sql) {
        // Replaces everything before the first FROM (matched case-insensitively) with SELECT
        // COUNT(*). For example, "SELECT a, b FROM T WHERE x" becomes "SELECT COUNT(*) FROM T
        // WHERE x". The SQL must contain FROM.
        return "SELECT COUNT(*) " + sql.substring(sql.toUpperCase(Locale.ENGLISH).indexOf("FROM"));
    }

    public void ensureOpen() {
        if (!this.isDatabaseOpen())
            this.openDatabase();
    }

    protected boolean isDatabaseOpen() {
        return (this.database != null && this.database.isOpen());
    }

    /**
     * The cache entry is removed first, so the next BookFactory lookup builds a new instance. Any
     * exception from closing is swallowed, and in that case the field keeps its old value.
     */
    public void close() {
        String kind = this.bookInfo.getKind();

        BookFactory.getInstance().removeBook(this.getBookId(), kind);

        try {
            this.database.close();
            this.database = null;
        } catch (Exception e) {
            //Ignored: the database may already be closed or missing
        }
    }

    /**
     * Reopens the file if close was called or the connection was dropped, so callers never need to
     * call ensureOpen themselves.
     */
    protected SQLiteDatabase getDatabase() {
        this.ensureOpen();

        return this.database;
    }

    protected void openDatabase() {
        // Does nothing while a connection is already open, so repeated calls are cheap.
        if (this.database == null || !this.database.isOpen()) {
            try {
                String path = Utils.getLibraryDirectory() + File.separator + getBookId() + ".cdb";
                // Devotional and reading-plan files are opened for writing; every other kind is
                // opened read-only. Both modes skip localized collators.
                int mode = getBookInfo().getKind().equals("Devotional") || getBookInfo().getKind().equals("Reading Plan")
                        ? SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                        : SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;

                File dbFile = new File(path);

                // Without a create flag, SQLite would refuse a missing file anyway; checking first
                // gives a log message that names the path.
                if (!dbFile.exists())
                    throw new Exception("File does not exist " + path);

                this.database = SQLiteDatabase.openDatabase(path, null, mode);
            } catch (Exception e) {
                // The failure is only logged; the database stays as it was, usually null.
                Log.e("Book", "Unable to open book: ", e);
            }
        }
    }

    /**
     * Steps the passage on by this book's counts: to the next verse, or else to verse 1 of the next
     * chapter, book or division. At the last verse of the last division none of the positions
     * change.
     */
    public void stepByCounts(Passage vPassage) {
        int vVerseCount = verseCount(vPassage.getDivision(), vPassage.getBook(), vPassage.getChapter());
        // The passage is changed in place. For example, at verse 31 of a 31-verse chapter this
        // branch is skipped, and the passage moves to verse 1 of the next chapter.
        if (vPassage.getVerse() < vVerseCount) {
            vPassage.setVerse(vPassage.getVerse() + 1);
        } else {
            // getChapterCount gives the chapter count of a book, getBookCount the book count of a
            // division and getDivisionCount the division count.
            int vChapterCount = getChapterCount(vPassage.getDivision(), vPassage.getBook());
            if (vPassage.getChapter() < vChapterCount) {
                vPassage.setChapter(vPassage.getChapter() + 1);
                vPassage.setVerse(1);
            } else {
                int vBookCount = getBookCount(vPassage.getDivision());
                if (vPassage.getBook() < vBookCount) {
                    vPassage.setBook(vPassage.getBook() + 1);
                    vPassage.setChapter(1);
                    vPassage.setVerse(1);
                } else {
                    int vDivisionCount = getDivisionCount();
                    // At the last division the passage is left untouched, so a caller can compare
                    // positions before and after to detect the end.
                    if (vPassage.getDivision() < vDivisionCount) {
                        vPassage.setDivision(vPassage.getDivision() + 1);
                        vPassage.setBook(1);
                        vPassage.setChapter(1);
                        vPassage.setVerse(1);
                    }
                }
            }
        }
    }

    /**
     * Level chooses the unit to jump by: 1 division, 2 book, 3 chapter, 4 or more verse. Positions
     * below that unit are reset to 1. Returns null when nothing follows, or when the passage has
     * no row in Content. For example, at level 3 from 1,2,5,7 it gives 1,2,6,1 if chapter 6
     * exists.
     */
    public Passage findNext(Passage passage, int level) {
        // Pairs the current row with every row at or after its ID and groups them to one row per
        // unit. Ordered by ID, the first row is the unit holding the passage and the second is the
        // unit after it, which is why the limit is 2.
        String query = "select c2.Division, c2.Book, c2.Chapter, c2.Verse from Content c inner join Content c2 on c2.ID >= c.ID "
                + "WHERE c.Division = ? and c.Book = ? and c.Chapter = ? and c.Verse = ? GROUP BY c2.Division"
                + (level > 1 ? ", c2.Book" : "")
                + (level > 2 ? ", c2.Chapter" : "")
                + (level > 3 ? ", c2.Verse" : "")
                + " order by c2.ID limit 2";

        String[] params = new String[]{"" + passage.getDivision(),
                "" + passage.getBook(),
                "" + passage.getChapter(), "" + passage.getVerse()};

        Cursor c = this.getDatabase().rawQuery(query, params);
        Passage next = null;

        if (c != null) {
            // A single row means the passage is already in the last unit at this level.
            if (c.moveToFirst() && c.moveToNext()) {
                //This means that there is at least 1 row after the current position
                next = passage.copy();

                int division = c.getInt(0);
                // The book, chapter and verse values are only temporaries; next is what is
                // returned.
                int b = 1, ch = 1, v = 1;

                next.setDivision(division);

                if (level > 1) {
                    b = c.getInt(1);
                    next.setBook(b);

                    if (level > 2) {
                        ch = c.getInt(2);
                        next.setChapter(ch);

                        if (level > 3) {
                            v = c.getInt(3);
                            next.setVerse(v);
                        } else {
                            next.setVerse(1);
                        }
                    } else {
                        next.setChapter(1);
                        next.setVerse(1);
                    }
                } else {
                    next.setBook(1);
                    next.setChapter(1);
                    next.setVerse(1);
                }
            }

            c.close();
        }

        return next;
    }

    /**
     * Mirrors findNext with the same level meanings and resets to 1. It returns null when the
     * passage is in the first unit or has no row in Content.
     */
    public Passage findPrevious(Passage passage, int level) {
        // Looks at rows at or before the current ID in descending order, so the first grouped row
        // is the current unit and the second is the one before it.
        String query = "select c2.Division, c2.Book, c2.Chapter, c2.Verse from Content c inner join Content c2 on c2.ID <= c.ID "
                + "WHERE c.Division = ? and c.Book = ? and c.Chapter = ? and c.Verse = ? GROUP BY c2.Division"
                + (level > 1 ? ", c2.Book" : "")
                + (level > 2 ? ", c2.Chapter" : "")
                + (level > 3 ? ", c2.Verse" : "")
                + " order by c2.ID desc limit 2";

        String[] params = new String[]{"" + passage.getDivision(),
                "" + passage.getBook(),
                "" + passage.getChapter(), "" + passage.getVerse()};

        Cursor c = this.getDatabase().rawQuery(query, params);
        Passage prev = null;

        if (c != null) {
            // A single row means there is no earlier unit at this level.
            if (c.moveToFirst() && c.moveToNext()) {
                //This means that there is at least 1 row before the current position
                prev = passage.copy();

                int division = c.getInt(0);

                prev.setDivision(division);
                int b, ch, v;

                if (level > 1) {
                    b = c.getInt(1);
                    prev.setBook(b);

                    if (level > 2) {
                        ch = c.getInt(2);
                        prev.setChapter(ch);

                        if (level > 3) {
                            v = c.getInt(3);
                            prev.setVerse(v);
                        } else {
                            prev.setVerse(1);
                        }
                    } else {
                        prev.setChapter(1);
                        prev.setVerse(1);
                    }
                } else {
                    prev.setBook(1);
                    prev.setChapter(1);
                    prev.setVerse(1);
                }
            }

            c.close();
        }

        return prev;
    }
}
