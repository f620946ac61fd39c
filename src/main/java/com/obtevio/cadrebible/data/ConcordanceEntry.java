/*
 * Plain mutable row holder, filled field by field through setters without any checks. Only
 * division, word and label can be read back, so book, chapter and verse are written but never
 * returned here.
 */
package com.obtevio.cadrebible.data;

/**
 * One row of a book's Concordance table: the word of a verse (Division, Book, Chapter, Verse,
 * Word) tagged with a lexicon key such as a Strong's number in Label.
 */
public class ConcordanceEntry {
	private int division;
	private int book;
	private int chapter;
	private int verse;
	private int word;
	/**
	 * Stays null until setLabel is called, while the int fields start at 0.
	 */
	private String label;

	public void setDivision(int division) {
		this.division = division;
	}

	public int getDivision() {
		return division;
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

	public void setWord(int word) {
		this.word = word;
	}

	public int getWord() {
		return word;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
