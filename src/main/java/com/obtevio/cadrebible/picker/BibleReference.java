/*
 * A Bible passage reference whose division, book, chapter and verse can be written to a map,
 * restored from one with optional range checks, copied, and stepped forward or back. Stepping asks
 * the Bible-type book registered under this reference's book id for the next or previous passage
 * and copies its four numbers onto this object. References whose book id is _parallel_ skip the
 * range checks and are then remapped through the book named in the map.
 */
package com.obtevio.cadrebible.picker;

import android.util.Log;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.util.HashMap;
import java.util.Map;

public class BibleReference extends Passage {

	protected BibleReference() {
	}
	
	public BibleReference(String type, String bookId) {
		super("Bible", bookId);
	}

	@Override
	public Map<String, Object> toMap() {
		// These keys match the ones fromMap reads; BookName and BookType are read back only for
		// _parallel_ references.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("BookName", getBookId());
		map.put("BookType", getType());
		map.put("Division", getDivision());
		map.put("Book", getBook());
		map.put("Chapter", getChapter());
		map.put("Verse", getVerse());
		return map;
	}

	/**
	 * Steps forward when the book can navigate from here at the given level; on success this reference
	 * is moved onto the passage found.
	 */
	@Override
	public boolean advance(int level) {
		boolean valid;
		// The book is looked up by this reference's own id on each call; a null result leaves
		// every field unchanged and returns false.
		Passage navigationResult = BookFactory.getInstance()
				.getBookOfType(getBookId(), "Bible").findNext(this, level);
		valid = navigationResult != null;
		if (valid) {
			setDivision(navigationResult.getDivision());
			setBook(navigationResult.getBook());
			setChapter(navigationResult.getChapter());
			setVerse(navigationResult.getVerse());
		}
		return valid;
	}
	
	/**
	 * Mirror of advance using findPrevious; on success this reference is moved onto the previous
	 * passage.
	 */
	public boolean seekBackward(int level) {
		boolean valid;
		Passage navigationResult = BookFactory.getInstance()
				.getBookOfType(getBookId(), "Bible").findPrevious(this, level);
		valid = navigationResult != null;
		if (valid) {
			setDivision(navigationResult.getDivision());
			setBook(navigationResult.getBook());
			setChapter(navigationResult.getChapter());
			setVerse(navigationResult.getVerse());
		}
		return valid;
	}

	@Override
	public boolean fromMap(Map<String, Object> map, boolean fixErrors) {
		boolean valid = false;
		try {
			// A parallel reference skips the range check and reports success as soon as it reaches
			// this point.
			if ("_parallel_".equals(getBookId())) {
				valid = true;
				fixErrors = false;
			}
			// A missing key or a non-Integer value throws here and lands in the outer catch before
			// any field is set.
			int div = (Integer) map.get("Division");
			int book = (Integer) map.get("Book");
			int chapter = (Integer) map.get("Chapter");
			int verse = (Integer) map.get("Verse");

			if (fixErrors) {
				SqliteBible source = ((SqliteBible) BookFactory.getInstance()
						.getBookOfType(getBookId(), "Bible"));
				// Each check short-circuits, so a count is fetched only for a parent already in
				// range, e.g. getBookCount(div) runs only once 1 <= div <= getDivisionCount().
				valid = (div >= 1 && div <= source.getDivisionCount())
						&& (book >= 1 && book <= source.getBookCount(div))
						&& (chapter >= 1 && chapter <= source
								.getChapterCount(div, book))
						&& (verse >= 1
								&& verse <= source.verseCount(div, book,
										chapter));
			}
			// Without fixErrors the numbers are applied unchecked; with it, they are applied only
			// when all four are in range.
			if (!fixErrors || (fixErrors && valid)) {
				setDivision(div);
				setBook(book);
				setChapter(chapter);
				setVerse(verse);
				// Handle parallel books
				if ("_parallel_".equals(getBookId())) {
					try {
						// Resolves the stored numbers against the book named by BookName and
						// BookType; if that fails, the unresolved numbers stay set.
						SqliteBible refersTo = ((SqliteBible) BookFactory
								.getInstance().getBookOfType(
										(String) map.get("BookName"),
										(String) map.get("BookType")));
						BibleReference resolved = (BibleReference) refersTo
								.resolvePassage(this);
						setDivision(resolved.getDivision());
						setBook(resolved.getBook());
						setChapter(resolved.getChapter());
						setVerse(resolved.getVerse());
					} catch (Exception e) {
						Log.w("BibleReference", "Unable to base the reference provided to parallel", e);
					}
				}
			}
		} catch (Exception e) {
			Log.e("BibleReference", "Unable to parse reference map", e);
		}
		return valid;
	}

	@Override
	public boolean advance() {
		return advance(3);
	}

	@Override
	public boolean retreat() {
		return seekBackward(3);
	}

	@Override
	public Passage newInstance() {
		return copy();
	}

	public BibleReference copy() {
		// Copies the book id, the type and all four numbers into a fresh object built with the
		// protected constructor.
		BibleReference c = new BibleReference();
		c.setBookId(getBookId());
		c.setType(getType());
		c.setDivision(getDivision());
		c.setBook(getBook());
		c.setChapter(getChapter());
		c.setVerse(getVerse());
		return c;
	}
}
