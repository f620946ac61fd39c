/*
 * Verse reference record: a Passage, chapter and verse numbers, a label and an index. It only
 * stores values; equality is by index, and the text form joins the passage, chapter and verse.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.book.Passage;

/**
 * Use this class to store a reference to a specific verse by combining the book
 * and the chapter and verse numbers.
 */
public class Underline {

    /**
     * -1 marks a reference with no index assigned yet.
     */
    private int index = -1;
    /**
     * A null value prints as "null" in toString rather than throwing.
     */
    private Passage book;
    private String label;
    /**
     * Not range checked; 0 and negatives are stored as given.
     */
    private int chapter;
    private int verse;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBook(Passage book) {
        this.book = book;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Passage getBook() {
        return this.book;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getChapter() {
        return this.chapter;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    public int getVerse() {
        return this.verse;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Equality uses only the index; book, chapter and verse are ignored, and all unassigned
     * references (index -1) are equal to each other. hashCode is not overridden, so hashed
     * collections may not match equal instances.
     */
    @Override
    public boolean equals(Object that) {
        boolean ret = that instanceof Underline;

        if (ret) {
            // Example: indexes 4 and 4 are equal even with different verses, while 4 and -1 are
            // not.
            ret = ((Underline) that).getIndex() == getIndex();
        }

        return ret;
    }

    @Override
    public String toString() {
        // Example: book "B", chapter 3, verse 16 gives "B, 3 16".
        return this.getBook() + ", " + this.getChapter() + " " + this.getVerse();
    }
}
