/*
 * A Passage placed by division, book, chapter and verse inside a cross-reference book, which it
 * reaches through BookFactory by its book id. It can be flattened to a map and restored from one,
 * copied, and stepped forward or back. The stepping methods ask the book for the neighbouring
 * passage and copy its four coordinates into this object, so the object itself moves.
 */
package com.obtevio.cadrebible.crossref;

import android.util.Log;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.util.HashMap;
import java.util.Map;

public class CrossReference extends Passage {
	
	public CrossReference(String title, String bookName) {
		super("Cross Reference", bookName);
	}
	
	/**
	 * Used by copyReference, which fills in every field itself.
	 */
	protected CrossReference() {
	}
	
	@Override
	public Map<String, Object> toMap() {
		// The book id goes under "BookName", but fromMap reads back only the four integer
		// coordinates.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("BookName", getBookId());
		result.put("BookType", getType());
		result.put("Division", getDivision());
		result.put("Book", getBook());
		result.put("Chapter", getChapter());
		result.put("Verse", getVerse());
		return result;
	}
	
	@Override
	public boolean advance(int level) {
		boolean result = false;
		// On success, moves this reference onto the passage found by findNext at the given level.
		Passage rr = BookFactory.getInstance().getBookOfType(getBookId(), "Cross Reference").findNext(this, level);
		// A null from findNext means there is nothing further at that level, and this reference is
		// left unchanged.
		if(rr != null) result = true;
		if(result) {
			setDivision(rr.getDivision());
			setBook(rr.getBook());
			setChapter(rr.getChapter());
			setVerse(rr.getVerse());
		}
		return result;
	}
	
	@Override
	public boolean fromMap(Map<String, Object> m, boolean validate) {
		boolean result = false;
		// A missing key fails on unboxing and a non-Integer value fails on the cast, so the method
		// logs and returns false before any field is set.
		try {
			int d = (Integer) m.get("Division");
			int b = (Integer) m.get("Book");
			int c = (Integer) m.get("Chapter");
			int v = (Integer) m.get("Verse");
			if(validate) {
				CrossReferenceDatabase bc = (CrossReferenceDatabase) BookFactory.getInstance().getBookOfType(getBookId(), "Cross Reference");
				// All four parts are 1-based and each is checked against the count for its parent.
				// For example, chapter c must be between 1 and getChapterCount(d, b).
				result = (d >= 1 && d <= bc.getDivisionCount()) && (b >= 1 && b <= bc.getBookCount(d)) && (c >= 1 && c <= bc.getChapterCount(d, b)) && (v >= 1 && v <= bc.verseCount(d, b, c));
			}
			// When validate is false the four values are applied without checks, and result stays
			// false.
			if(!validate || result) {
				setDivision(d);
				setBook(b);
				setChapter(c);
				setVerse(v);
			}
		}
		catch(Exception ex) {
			Log.e("CrossReferenceReference", "Unable to parse reference map", ex);
		}
		return result;
	}

	@Override
	public boolean advance() {
		// Uses the same level value, 4, as retreat, so both directions step by the same unit.
		return advance(4);
	}
	
	@Override
	public boolean retreat() {
		// Steps backwards through seekBy, which uses findPrevious.
		return seekBy(4);
	}

	@Override
	public Passage newInstance() {
		return copyReference();
	}
	
	/**
	 * Mirrors advance(int): it asks the book for the passage before this one at the given level
	 * and copies its coordinates when one is found; otherwise it returns false and changes
	 * nothing.
	 */
	public boolean seekBy(int level) {
		boolean result = false;
		Passage verse = BookFactory.getInstance().getBookOfType(getBookId(), "Cross Reference").findPrevious(this, level);
		if(verse != null) result = true;
		if(result) {
			setDivision(verse.getDivision());
			setBook(verse.getBook());
			setChapter(verse.getChapter());
			setVerse(verse.getVerse());
		}
		return result;
	}

	/**
	 * Builds a new reference with the same book id, type and coordinates; newInstance returns this
	 * copy.
	 */
	public CrossReference copyReference() {
		CrossReference result = new CrossReference();
		result.setBookId(getBookId());
		result.setType(getType());
		result.setDivision(getDivision());
		result.setBook(getBook());
		result.setChapter(getChapter());
		result.setVerse(getVerse());
		return result;
	}
}
