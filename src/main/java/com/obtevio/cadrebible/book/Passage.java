/*
 * Holds a position in a book as division, book, chapter and verse, together with the book id and
 * kind that give those numbers meaning. Subclasses supply newInstance, which copy and copyToStart
 * build on, plus stepping and map conversion. Parsing and toString go through BookCatalogue and
 * BookFactory, opening the book if needed to read its names. The default constructor leaves every
 * field at zero or null; the other starts at 1,1,1,1.
 */
package com.obtevio.cadrebible.book;

import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;

import java.util.Map;

/**
 Passage is the base class for all references.  It must be extended for each book type.
 */
public abstract class Passage {
    private String bookId, type;
    private int division, book, chapter, verse;

    protected Passage() {

    }

    public Passage(String type, String bookId) {
        this.type = type;
        this.bookId = bookId;

        this.division = 1;
        this.book = 1;
        this.chapter = 1;
        this.verse = 1;
    }

    /**
     * Only the four positions are set to 1; the id and type are whatever newInstance gives.
     */
    public Passage copyToStart() {
        Passage p = this.newInstance();

        p.setDivision(1);
        p.setBook(1);
        p.setChapter(1);
        p.setVerse(1);

        return p;
    }

    protected abstract Passage newInstance();

    public Passage copy() {
        Passage p = this.newInstance();

        p.setBookId(this.getBookId());
        p.setType(this.getType());
        p.setDivision(this.getDivision());
        p.setBook(this.getBook());
        p.setChapter(this.getChapter());
        p.setVerse(this.getVerse());

        return p;
    }

    /**
     Parses a reference of the form "short name, book name, chapter:verse", where the
     book name may start with a number such as "1 John".
     */
    public void parseReference(String ref) {
        // Finds the space before the book name. For "KJV John 3:16", the text up to the last space
        // is "KJV John", whose last space is at index 3, so the short name is "KJV".
        int lastIndexOf = ref.substring(0, ref.lastIndexOf(" ")).lastIndexOf(" ");
        String shortName = ref.substring(0, lastIndexOf);

        // A numbered book name splits differently. For "KJV 1 John 3:16", the first cut gives "KJV
        // 1", so the index moves back two to give "KJV".
        if (shortName.endsWith(" 1") || shortName.endsWith(" 2") || shortName.endsWith(" 3")) {
            lastIndexOf -= 2;
            shortName = ref.substring(0, lastIndexOf);
        }

        lastIndexOf++;
        // The rest after the short name, such as "1 John 3:16", splits into three parts for a
        // numbered name and two otherwise.
        String[] parts = ref.substring(lastIndexOf).split(" ");
        Book info = BookCatalogue.getInstance().findBook("shortname", shortName);

        // If no catalogue entry has this short name, all fields are left unchanged.
        if (info != null) {
            BaseBook source = BookFactory.getInstance().getBookOfType(info.getId(), info.getKind());

            if (source != null) {
                this.setBookId(info.getId());
                this.setType(info.getKind());

                String bookName;
                String verseRef;

                if (parts.length == 3) {
                    bookName = parts[0] + " " + parts[1];
                    verseRef = parts[2];
                } else {
                    bookName = parts[0];
                    verseRef = parts[1];
                }

                Passage parsed = source.parsePassage(bookName);

                if (parsed != null) {
                    // "3:16" yields chapter 3 and verse 16.
                    String[] numbers = verseRef.split("[:]");

                    this.setDivision(parsed.getDivision());
                    this.setBook(parsed.getBook());
                    this.setChapter(Integer.parseInt(numbers[0]));
                    this.setVerse(Integer.parseInt(numbers[1]));
                } else {
                    this.setDivision(1);
                    this.setBook(1);
                    this.setChapter(1);
                    this.setVerse(1);
                }
            } else {
                this.setDivision(1);
                this.setBook(1);
                this.setChapter(1);
                this.setVerse(1);
            }
        }
    }

    @Override
    public String toString() {
        BaseBook book;

        // The parallel pseudo-book has no names of its own, so the "kjv" Bible supplies the book
        // names.
        if ("_parallel_".equals(this.getBookId())) {
            book = BookFactory.getInstance().getBookOfType("kjv", "Bible");
        } else {
            book = BookFactory.getInstance().getBookOfType(this.getBookId(), this.getType());
        }

        String refString;

        if (book != null) {
            String refLabel;

            if ("_parallel_".equals(this.getBookId())) {
                refLabel = "Parallel " + book.getBookShortName(this.getDivision(), this.getBook());
            } else {
                Book b = book.getBookInfo();

                refLabel = b.getShortTitle() + " " + book.getBookShortName(this.getDivision(), this.getBook());
            }

            // Chapter 0 marks a book summary and verse 0 a chapter summary. Otherwise the result
            // is the label followed by "chapter:verse", such as "3:16".
            if (this.getChapter() == 0)
                refString = refLabel + " Book Summary";
            else if (this.getVerse() != 0)
                refString = refLabel + " " + this.getChapter() + ":" + this.getVerse();
            else
                refString = refLabel + " Chapter Summary";
        } else {
            // Used when the book cannot be opened through the factory.
            refString = this.getBookId() + " not installed.";
        }

        return refString;
    }

    public abstract boolean retreat();

    public abstract boolean advance();

    public abstract Map<String, Object> toMap();

    public abstract boolean fromMap(Map<String, Object> obj, boolean throwError);

    public void setType(String type) {
        this.type = type;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setDivision(int division) {
        this.division = division;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    public abstract boolean advance(int depth);

    @Override
    public boolean equals(Object obj) {
        // Both objects must be the same concrete class and match in all six fields: id, type and
        // the four positions.
        if (obj != null && obj.getClass().equals(this.getClass())) {
            Passage b = (Passage) obj;

            return (b.getBookId().equals(this.getBookId())
                    && b.getType().equals(this.getType())
                    && b.getDivision() == this.getDivision()
                    && b.getBook() == this.getBook()
                    && b.getChapter() == this.getChapter()
                    && b.getVerse() == this.getVerse()
            );
        }

        return false;
    }

    public String getType() {
        return this.type;
    }

    public String getBookId() {
        return this.bookId;
    }

    public int getDivision() {
        return this.division;
    }

    public int getBook() {
        return this.book;
    }

    public int getChapter() {
        return this.chapter;
    }

    public int getVerse() {
        return this.verse;
    }
}
