/*
 * Represents a passage of type "Children" addressed by 1-based division, book, chapter and verse,
 * and navigates it through the SqliteBible that BookFactory holds for its book id. advance and
 * retreat take a scope from 1 (division) to 4 (verse) and move at the finest level the scope
 * allows that still has room. Finer levels are reset to their first or last entry. When the bible
 * is not found or no level can move, they return false and leave the position unchanged. toMap and
 * fromMap exchange the four numbers under fixed keys.
 */
package com.obtevio.cadrebible.reference;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.util.HashMap;
import java.util.Map;

public class ChildrenPassage extends Passage {
	protected ChildrenPassage() {
	}
	
	/**
	 * The first argument is ignored; the type is always "Children".
	 */
	public ChildrenPassage(@SuppressWarnings("unused") String s, String bookId) {
		super("Children", bookId);
	}
	
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> retVal = new HashMap<>();
		retVal.put("Division", getDivision());
		retVal.put("Book", getBook());
		retVal.put("Chapter", getChapter());
		retVal.put("Verse", getVerse());
		return retVal;
	}

	@Override
	public boolean advance(int scope) {
		SqliteBible bible = (SqliteBible)BookFactory.getInstance().getBookOfType(getBookId(), "Children");
		if (bible != null) {
			int count = bible.verseCount(getDivision(), getBook(), getChapter());
			// Example: with scope 4 at verse 5 of 5 in chapter 2 of 3, this test fails and the
			// next one moves to chapter 3, verse 1.
			if ((scope >= 4) && (getVerse() < count)) {
				setVerse(getVerse() + 1);
				return true;
			}
			count = bible.getChapterCount(getDivision(), getBook());
			if ((scope >= 3) && (getChapter() < count)) {
				setChapter(getChapter() + 1);
				setVerse(1);
				return true;
			}
			count = bible.getBookCount(getDivision());
			if ((scope >= 2) && (getBook() < count)) {
				setBook(getBook() + 1);
				setChapter(1);
				setVerse(1);
				return true;
			}
			count = bible.getDivisionCount();
			// At the last verse of the last division every test fails and false is returned.
			if ((scope >= 1) && (getDivision() < count)) {
				setDivision(getDivision() + 1);
				setBook(1);
				setChapter(1);
				setVerse(1);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean fromMap(Map<String, Object> map, boolean validate) {
		// All four keys must hold Integers; a missing key unboxes null and throws
		// NullPointerException.
		int division = (Integer)map.get("Division");
		int book = (Integer)map.get("Book");
		int chapter = (Integer)map.get("Chapter");
		int verse = (Integer)map.get("Verse");
		boolean retVal = false;
		// Each finer bound is checked against counts looked up with the coarser values already
		// accepted.
		if (validate) {
			SqliteBible bible = (SqliteBible)BookFactory.getInstance().getBookOfType(getBookId(), "Children");
			retVal = ((bible != null) && (division >= 1) && (division <= bible.getDivisionCount()) &&
					(book >= 1) && (book <= bible.getBookCount(division)) &&
					(chapter >= 1) && (chapter <= bible.getChapterCount(division, book)) &&
					(verse >= 1) && (verse <= bible.verseCount(division, book, chapter)));
		}
		// Without validation, the values are stored unchecked and false is still returned; with
		// validation, they are stored only when every bound holds.
		if (!validate || retVal) {
			setDivision(division);
			setBook(book);
			setChapter(chapter);
			setVerse(verse);
		}
		return retVal;
	}
	
	@Override
	public boolean advance() {
		// This moves the passage forward one verse as a side effect.
		return advance(4);
	}

	@Override
	public boolean retreat() {
		return retreat(4);
	}

	@Override
	public Passage newInstance() {
		return duplicate();
	}

	public boolean retreat(int scope) {
		SqliteBible bible = (SqliteBible)BookFactory.getInstance().getBookOfType(getBookId(), "Children");
		if (bible != null) {
			// The lower bound for every level is 1.
			int count = 1;
			if ((scope >= 4) && (getVerse() > count)) {
				setVerse(getVerse() - 1);
				return true;
			}
			if ((scope >= 3) && (getChapter() > count)) {
				setChapter(getChapter() - 1);
				// The chapter is decremented first, so verseCount reads the new chapter. Example:
				// chapter 3, verse 1 becomes chapter 2 at its last verse.
				setVerse(bible.verseCount(getDivision(), getBook(), getChapter()));
				return true;
			}
			if ((scope >= 2) && (getBook() > count)) {
				setBook(getBook() - 1);
				setChapter(bible.getChapterCount(getDivision(), getBook()));
				setVerse(bible.verseCount(getDivision(), getBook(), getChapter()));
				return true;
			}
			if ((scope >= 1) && (getDivision() > count)) {
				setDivision(getDivision() - 1);
				setBook(bible.getBookCount(getDivision()));
				setChapter(bible.getChapterCount(getDivision(), getBook()));
				setVerse(bible.verseCount(getDivision(), getBook(), getChapter()));
				return true;
			}
		}
		return false;
	}

	public ChildrenPassage duplicate() {
		// Uses the no-argument constructor and then copies the book id, type and all four position
		// fields.
		ChildrenPassage retVal = new ChildrenPassage();
		retVal.setBookId(getBookId());
		retVal.setType(getType());
		retVal.setDivision(getDivision());
		retVal.setBook(getBook());
		retVal.setChapter(getChapter());
		retVal.setVerse(getVerse());
		return retVal;
	}
	
	@Override
	public String toString() {
		SqliteBible bible = (SqliteBible)BookFactory.getInstance().getBookOfType(getBookId(), "Children");
		// The reference is prefixed with the book's short title.
		return bible.getBookInfo().getShortTitle() + " " + bible.formatReference(this);
	}
}
