/*
 * Plain mutable holder for one cross-reference row, filled through setters without checks. Of the
 * source location only word and label can be read back. Every target field has a getter, so a
 * reader can learn which word carries the link and where it leads. Ints start at 0 and strings at
 * null until their setter runs.
 */
package com.obtevio.cadrebible.data;

/**
 * One row of a book's CrossReference table: the word of a verse (Division, Book, Chapter, Verse,
 * Word) that carries a link labelled Label, and the verse range it points to in book CrossRefDb
 * (CrossRefDivision, CrossRefBook, CrossRefChapter, CrossRefVerse to CrossRefEndVerse).
 */
public class CrossReference {
	private int division;
	private int book;
	private int chapter;
	private int verse;
	private int word;
	private String label;
	/**
	 * Name of the target book the range refers to, null until set.
	 */
	private String crossRefDb;
	private int crossRefDivision;
	private int crossRefBook;
	private int crossRefChapter;
	/**
	 * Start of the target verse range, read together with crossRefEndVerse: for example 3 and 5
	 * give verses 3 to 5 of the target chapter.
	 */
	private int crossRefVerse;
	private int crossRefEndVerse;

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

	public void setCrossRefDb(String crossRefDb) {
		this.crossRefDb = crossRefDb;
	}

	public String getCrossRefDb() {
		return crossRefDb;
	}

	public void setCrossRefDivision(int crossRefDivision) {
		this.crossRefDivision = crossRefDivision;
	}

	public int getCrossRefDivision() {
		return crossRefDivision;
	}

	public void setCrossRefBook(int crossRefBook) {
		this.crossRefBook = crossRefBook;
	}

	public int getCrossRefBook() {
		return crossRefBook;
	}

	public void setCrossRefChapter(int crossRefChapter) {
		this.crossRefChapter = crossRefChapter;
	}

	public int getCrossRefChapter() {
		return crossRefChapter;
	}

	public void setCrossRefVerse(int crossRefVerse) {
		this.crossRefVerse = crossRefVerse;
	}

	public int getCrossRefVerse() {
		return crossRefVerse;
	}

	public void setCrossRefEndVerse(int crossRefEndVerse) {
		this.crossRefEndVerse = crossRefEndVerse;
	}

	public int getCrossRefEndVerse() {
		return crossRefEndVerse;
	}
}
