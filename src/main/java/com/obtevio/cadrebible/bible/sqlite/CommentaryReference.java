/*
 * A passage position of division, book, chapter and verse that moves forward and back by asking
 * the book found under its id and type "Commentary" for the next or previous passage at level 4,
 * then copying that passage's four fields. It also converts to and from a map keyed Division,
 * Book, Chapter and Verse, optionally range-checking against that book's counts.
 */
package com.obtevio.cadrebible.bible.sqlite;

import android.util.Log;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.util.HashMap;
import java.util.Map;

public class CommentaryReference extends Passage
{
	protected CommentaryReference() { }
	public CommentaryReference(String name, String book) { super("Commentary", book); }

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("BookName", getBookId());
		map.put("BookType", getType());
		map.put("Division", getDivision());
		map.put("Book", getBook());
		map.put("Chapter", getChapter());
		map.put("Verse", getVerse());
		return map;
	}

	@Override
	public boolean advance(int level) { return advance(); }

	@Override
	public boolean fromMap(Map<String, Object> map, boolean checkRanges)
	{
		// Only a range check can set this to true; without one the fields are still set but the
		// result is false.
		boolean valid = false;
		try {
			// A missing key or a non-Integer value throws here; the catch logs it and leaves the
			// position unchanged and the result false.
			int division = (Integer)map.get("Division");
			int book = (Integer)map.get("Book");
			int chapter = (Integer)map.get("Chapter");
			int verse = (Integer) map.get("Verse");
			if (checkRanges) {
				SqliteBibleDatabase versification = (SqliteBibleDatabase) BookFactory.getInstance().getBookOfType(getBookId(), "Commentary");
				// Each part must lie between 1 and its count, so for example chapter 0 or one past
				// getChapterCount fails.
				if ((division < 1) || (division > versification.getDivisionCount()) || (book < 1)
						|| (book > versification.getBookCount(division)) || (chapter < 1)
						|| (chapter > versification.getChapterCount(division, book)) || (verse < 1)
						|| (verse > versification.verseCount(division, book, chapter))) {
					valid = false;
				} else {
					valid = true;
				}
			}
			if (!checkRanges || valid) {
				setDivision(division);
				setBook(book);
				setChapter(chapter);
				setVerse(verse);
			}
		} catch (Exception e) {
			Log.e("CommentaryReference", "Unable to parse reference map", e);
		}
		return valid;
	}

	@Override
	public boolean advance()
	{
		Passage passage = BookFactory.getInstance().getBookOfType(getBookId(), "Commentary").findNext(this, 4);
		// A null from findNext means there is no later passage, and the position is left as it is.
		boolean result = (passage != null);
		if (result) {
			setDivision(passage.getDivision());
			setBook(passage.getBook());
			setChapter(passage.getChapter());
			setVerse(passage.getVerse());
		}
		return result;
	}

	@Override
	public boolean retreat()
	{
		// Like advance, but it moves to the result of findPrevious.
		Passage passage = BookFactory.getInstance().getBookOfType(getBookId(), "Commentary").findPrevious(this, 4);
		boolean result = (passage != null);
		if (result) {
			setDivision(passage.getDivision());
			setBook(passage.getBook());
			setChapter(passage.getChapter());
			setVerse(passage.getVerse());
		}
		return result;
	}

	@Override
	public Passage newInstance() { return duplicate(); }

	/**
	 * Builds a separate object field by field, so moving the copy does not move this reference.
	 */
	public CommentaryReference duplicate()
	{
		CommentaryReference copy = new CommentaryReference();
		copy.setBookId(getBookId());
		copy.setType(getType());
		copy.setDivision(getDivision());
		copy.setBook(getBook());
		copy.setChapter(getChapter());
		copy.setVerse(getVerse());
		return copy;
	}
}
