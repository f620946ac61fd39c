/*
 * Data holder for a highlighted verse: a Passage, chapter and verse numbers, a label and a store
 * id. It has only accessors, plus equality by id and a text form built from the passage and
 * numbers.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.book.Passage;

/**
 * Represents a reference to exactly one verse. 
 */
public class Highlight {
	/**
	 * A null value prints as "null" in toString rather than throwing.
	 */
	private Passage book;
	/**
	 * No range check; 0 and negative numbers are stored as given.
	 */
	private int chapter;
	private int verse;
	private String label;
	/**
	 * Starts at -1, so all unsaved references share id -1 and compare equal.
	 */
	private int id = -1;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * @param book the book to set
	 */
	public void setBook(Passage book) {
		this.book = book;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the book
	 */
	public Passage getBook() {
		return book;
	}

	/**
	 * @param chapter the chapter to set
	 */
	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	/**
	 * @return the chapter
	 */
	public int getChapter() {
		return chapter;
	}

	/**
	 * @param verse the verse to set
	 */
	public void setVerse(int verse) {
		this.verse = verse;
	}

	/**
	 * @return the verse
	 */
	public int getVerse() {
		return verse;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality is by id alone; book, chapter and verse are not compared, and hashCode is not
		// overridden.
		boolean result = obj instanceof Highlight;
		if (result) {
			// Example: ids 5 and 5 are equal even for different verses, while ids 5 and -1 are
			// not.
			if (((Highlight)obj).getId() == this.getId()) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		// Prints as the book's toString, a comma, then chapter and verse, for example "Passage, 3
		// 16".
		return getBook() + ", " + getChapter() + " " + getVerse();
	}
}
