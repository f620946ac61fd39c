/*
 * Walks a selection in canonical order, verse by verse, then chapter by chapter, then on to the
 * next book in the resolved sequence. getBookSequence turns a selection string into ordered book
 * names and caches them per book ID and selection for the life of the instance; getFirstVerse and
 * getNextStep read from it. getLastVerse applies the same resolution order itself and derives the
 * final verse from chapter and verse counts. When the book cannot be found, positions come back
 * unchanged.
 */
package com.obtevio.cadrebible.plan.chronology;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardOrder implements ChronologyOrder {
    /**
     * Created on first use, keyed by book ID and selection; entries are never removed and release
     * leaves them.
     */
    private Map<String, String[]> cache = null;

    @Override
    public String getName() {
        return "Standard Canonical Order";
    }

    @Override
    public Passage getFirstVerse(final Passage startReference, final String selectedBooks) {
        // With no matching book, startReference itself is returned.
        Passage result = startReference;

        final BaseBook book = BookFactory.getInstance().getBookOfType(startReference.getBookId(), startReference.getType());
        if (book != null) {
            final List<String> bookList = Arrays.asList(getBookSequence(book, selectedBooks));
            // An empty sequence makes get(0) throw.
            result = book.parsePassage(bookList.get(0));
        }

        return result;
    }

    @Override
    public ChronologyStep getNextStep(final long chronologyId, final Passage startReference, final String selectedBooks) {
        Passage result = startReference.copy();

        final BaseBook book = BookFactory.getInstance().getBookOfType(result.getBookId(), result.getType());
        if (book != null) {
            final List<String> bookList = Arrays.asList(getBookSequence(book, selectedBooks));
            // Verse count of the current chapter, the bound for a plain one-verse move.
            final int lastVerse = book.verseCount(result.getDivision(), result.getBook(), result.getChapter());

            // Check to see if the current verse is the last verse in the range
            if (result.getVerse() < lastVerse) {
                result.setVerse(result.getVerse() + 1);
            } else {
                // Get the last chapter
                int lastChapter = book.getChapterCount(result.getDivision(), result.getBook());
                // At 5:20 in a 20-verse chapter 5 of a 6-chapter book, the chapter moves on and
                // the result is 6:1.
                if (result.getChapter() < lastChapter) {
                    result.setChapter(result.getChapter() + 1);
                    result.setVerse(1);
                } else {
                    // You're at the end of the chapter. Check if next book and chapter 1
                    String bookNextReference = book.getBookName(result.getDivision(), result.getBook());
                    // indexOf gives -1 for a book outside the sequence, and index + 1 is then 0,
                    // so the walk jumps to the first selected book.
                    int index = bookList.indexOf(bookNextReference);

                    // At the last selected book nothing changes, so the returned reference equals
                    // the start and the walk stops there.
                    if (index < bookList.size() - 1) {
                        Passage nextVerse = book.parsePassage(bookList.get(index + 1));
                        result = nextVerse;
                    }
                }
            }
        }

        // A step is always returned, even when the position did not move.
        return new ChronologyStep(chronologyId, result);
    }

    protected String[] getBookSequence(final BaseBook book, final String selection) {
        if(cache == null) {
            cache = new HashMap<String, String[]>();
        }

        // A null selection still gives a usable key, since string concatenation writes it as
        // "null".
        final String key = book.getBookId() + ":" + selection;

        if(cache.get(key) == null) {
            final List<String> sections = Arrays.asList(book.getSectionNames());
            final List<String> titles = Arrays.asList(book.getTitles());
            // All book names in division then book order, used only to test whether the selection
            // is a single book.
            final List<String> bookNames = new ArrayList<String>();

            int divisionsLimit = book.getDivisionCount();
            for(int divisions = 1; divisions <= divisionsLimit; divisions++) {
                int bookLimit = book.getBookCount(divisions);
                for(int bookNumber = 1; bookNumber <= bookLimit; bookNumber++) {
                    bookNames.add(book.getBookName(divisions, bookNumber));
                }
            }

            // Resolution order is section name, then title, then a single book name, then
            // everything. A string matching more than one is resolved by the first.
            if(sections.indexOf(selection) >= 0) {
                // indexOf is zero-based; the section number passed on is one-based.
                cache.put(key, book.getBookNamesInSection(sections.indexOf(selection) + 1));
            } else {
                if(titles.indexOf(selection) >= 0) {
                    int division = titles.indexOf(selection) + 1;
                    int limit = book.getBookCount(division);
                    String[] verses = new String[limit];
                    // Fills slot i with book i+1 of the division, as in ChronologyDatabase.
                    for(int i = 0; i < limit;) {
                        verses[i] = book.getBookName(division, ++i);
                    }

                    cache.put(key, verses);
                } else {
                    if(bookNames.indexOf(selection) >= 0) {
                        // A lone book name yields a one-entry sequence.
                        cache.put(key, new String[] {selection});
                    } else {
                        // Counting pass to size the array before filling it across all divisions.
                        int i = 0;
                        for(int divisions = 1; divisions <= divisionsLimit; divisions++) {
                            i += book.getBookCount(divisions);
                        }

                        String[] verses = new String[i];
                        i = 0;
                        for(int divisions = 1; divisions <= divisionsLimit; divisions++) {
                            int bookLimit = book.getBookCount(divisions);
                            for(int bookNumber = 1; bookNumber <= bookLimit;) {
                                verses[i++] = book.getBookName(divisions, bookNumber++);
                            }
                        }

                        cache.put(key, verses);
                    }
                }
            }
        }

        // Returns the cached array itself, so every caller shares it and a change by one is seen
        // by all.
        return cache.get(key);
    }

    /**
     * Resolves the selection in the same order as getBookSequence without touching the cache, and
     * takes the last chapter and last verse of the final book. A section uses its last listed
     * book, a title the last book of that division, a book name that book, and anything else the
     * last book of the last division.
     */
    @Override
    public Passage getLastVerse(final Passage startReference, final String selectedBooks) {
        Passage result = startReference.copy();

        final BaseBook book = BookFactory.getInstance().getBookOfType(result.getBookId(), result.getType());
        if (book != null) {
            final List<String> sections = Arrays.asList(book.getSectionNames());
            final List<String> titles = Arrays.asList(book.getTitles());
            final List<String> bookNames = new ArrayList<String>();

            int divisionsLimit = book.getDivisionCount();
            for(int divisions = 1; divisions <= divisionsLimit; divisions++) {
                int bookLimit = book.getBookCount(divisions);
                for(int bookNumber = 1; bookNumber <= bookLimit; bookNumber++) {
                    bookNames.add(book.getBookName(divisions, bookNumber));
                }
            }

            if(sections.indexOf(selectedBooks) >= 0) {
                String[] planVerses = book.getBookNamesInSection(sections.indexOf(selectedBooks) + 1);
                // An empty section makes the index -1 and throws.
                result = book.parsePassage(planVerses[planVerses.length - 1]);
                result.setChapter(book.getChapterCount(result.getDivision(), result.getBook()));
                result.setVerse(book.verseCount(result.getDivision(), result.getBook(), result.getChapter()));
            } else {
                if(titles.indexOf(selectedBooks) >= 0) {
                    int division = titles.indexOf(selectedBooks) + 1;
                    int limit = book.getBookCount(division);
                    // Book numbers run from 1 to the count, so limit is also the last book's
                    // number: a division of 27 books ends at book 27.
                    int chapter = book.getChapterCount(division, limit);
                    int verse = book.verseCount(division, limit, chapter);

                    result.setDivision(division);
                    result.setBook(limit);
                    result.setChapter(chapter);
                    result.setVerse(verse);
                } else {
                    if(bookNames.indexOf(selectedBooks) >= 0) {
                        result = book.parsePassage(selectedBooks);
                        int chapter = book.getChapterCount(result.getDivision(), result.getBook());
                        int verse = book.verseCount(result.getDivision(), result.getBook(), chapter);
                        result.setChapter(chapter);
                        result.setVerse(verse);
                    } else {
                        // Anything unmatched, including a null selection, ends at the last verse
                        // of the last book of the last division.
                        int divisions = book.getDivisionCount();
                        int limit = book.getBookCount(divisions);
                        int chapter = book.getChapterCount(divisions, limit);
                        int verse = book.verseCount(divisions, limit, chapter);

                        result.setDivision(divisions);
                        result.setBook(limit);
                        result.setChapter(chapter);
                        result.setVerse(verse);
                    }

                }
            }
        }

        return result;
    }

    @Override
    public void release() {}
}
