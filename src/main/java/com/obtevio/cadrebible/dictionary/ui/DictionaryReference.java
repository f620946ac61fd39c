/*
 * Represents a position in a dictionary book as division, book, chapter and verse, and converts it
 * to and from text and maps. Entry-name lookups are used when the book is a SqliteBibleDatabase
 * flagged IsDictionary or Topical; otherwise the verse is handled as a plain number. advance and
 * retreat step through the database's counts level by level. Each call looks the book up again
 * through BookFactory.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.util.Log;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;

import java.util.HashMap;
import java.util.Map;

public class DictionaryReference extends Passage {

	protected DictionaryReference() {
		super();
	}

	public DictionaryReference(String type, String id) {
		// The kind passed up is always the literal "Dictionary"; setType can change it later, as
		// parseReference does.
		super("Dictionary", id);
	}

	@Override
	public Map<String, Object> toMap() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("BookName", this.getBookId());
		res.put("BookType", this.getType());
		res.put("Division", this.getDivision());
		res.put("Book", this.getBook());
		res.put("Chapter", this.getChapter());
		res.put("Verse", this.getVerse());
		return res;
	}
	
	@Override
	public void parseReference(String refStr) {
		BaseBook bk;
		String bkNm;
		Passage pa = null;
		String verseStr;
		Book bki;
		
		// The text splits at the last space, so "Easton 42" gives book name "Easton" and entry
		// "42". Text with no space makes substring(0, -1) throw StringIndexOutOfBoundsException.
		bkNm = refStr.substring(0, refStr.lastIndexOf(" "));
		verseStr = refStr.substring(refStr.lastIndexOf(" ") + 1);
		
		bki = BookCatalogue.getInstance().findBook("shortname", bkNm);
		if (bki != null) {
			bk = BookFactory.getInstance().getBookOfType(bki.getId(), bki.getKind());
			if (bk != null) {
				DictionaryReference[] res;
				this.setBookId(bki.getId());
				this.setType(bki.getKind());
				// For a dictionary or topical book, the first entry whose name matches verseStr
				// supplies the verse and its division, book and chapter.
				if (bk instanceof SqliteBibleDatabase && (("1".equals(bk.normalizeName("IsDictionary")) || "1".equals(bk.normalizeName("Topical"))))
						&& (res =((SqliteBibleDatabase)bk).findVersesByName(verseStr)) != null && res.length > 0) {
					pa = res[0];
				}
				if (pa != null) {
					this.setVerse(pa.getVerse());
				} else {
					// Otherwise the book's current passage supplies division, book and chapter,
					// and verseStr must parse as an integer or parseInt throws
					// NumberFormatException.
					pa = bk.getCurrentPassage();
					this.setVerse(Integer.parseInt(verseStr));
				}
				this.setDivision(pa.getDivision());
				this.setBook(pa.getBook());
				this.setChapter(pa.getChapter());
			}
		}
	}

	/**
	 * Moves forward to the next entry at the given resolution (4 = verse, 1 = division).
	 */
	@Override
	public boolean advance(int resolution) {
		int maxV = 0;
		int maxCh = 0;
		int maxBk = 0;
		int maxDiv = 0;
		SqliteBibleDatabase db;

		// The book is always fetched as type "Dictionary", whatever getType returns, and the cast
		// assumes a SqliteBibleDatabase.
		db = (SqliteBibleDatabase)BookFactory.getInstance().getBookOfType(this.getBookId(), "Dictionary");
		if (db != null) {
			// The limits are read in this order: verseCount for the verse, getChapterCount for the
			// chapter, getBookCount for the book, getDivisionCount for the division.
			maxV = db.verseCount(this.getDivision(), this.getBook(), this.getChapter());

			// Each level advances only if the resolution reaches it and the position is below that
			// level's count; otherwise control falls outward. At resolution 4 with verse 5 of 5
			// and chapter 2 of 3, the result is chapter 3, verse 1.
			if (resolution >= 4 && this.getVerse() < maxV) {
				this.setVerse(this.getVerse() + 1);
				return true;
			}
			
			maxCh = db.getChapterCount(this.getDivision(), this.getBook());
			
			if (resolution >= 3 && this.getChapter() < maxCh) {
				this.setChapter(this.getChapter() + 1);
				this.setVerse(1);
				return true;
			}
			
			maxBk = db.getBookCount(this.getDivision());
			
			if (resolution >= 2 && this.getBook() < maxBk) {
				this.setBook(this.getBook() + 1);
				this.setChapter(1);
				this.setVerse(1);
				return true;
			}
			
			maxDiv = db.getDivisionCount();
			
			if (resolution >= 1 && this.getDivision() < maxDiv) {
				this.setDivision(this.getDivision() + 1);
				this.setBook(1);
				this.setChapter(1);
				this.setVerse(1);
				return true;
			}
		}
		
		// Also reached when no database is found or the position is already last at every allowed
		// level.
		return false;
	}

	@Override
	public boolean fromMap(Map<String, Object> map, boolean validate) {
		SqliteBibleDatabase db;
		boolean res = false;
		
		try {
			// A missing or non-Integer value throws inside the try, and the exception is only
			// logged.
			int div =  ((Integer)map.get("Division")).intValue();
			int bk = ((Integer)map.get("Book")).intValue();
			int ch = ((Integer)map.get("Chapter")).intValue();
			int v = ((Integer)map.get("Verse")).intValue();
			
			// A missing database makes this block throw a NullPointerException, which the catch
			// below handles.
			if (validate) {
				db = (SqliteBibleDatabase)BookFactory.getInstance().getBookOfType(this.getBookId(), "Dictionary");
				if (div >= 1 && div <= db.getDivisionCount()
						&& bk >= 1 && bk <= db.getBookCount(div)
						&& ch >= 1 && ch <= db.getChapterCount(div, bk)
						&& v >= 1 && v <= db.verseCount(div, bk, ch)) {
					res = true;
				}
			}
			
			// With validate false the values are applied unchecked, yet res stays false, so the
			// result is true only after a passing validation.
			if (!validate || res) {
				this.setDivision(div);
				this.setBook(bk);
				this.setChapter(ch);
				this.setVerse(v);
			}
		} catch (Exception ex) {
			Log.e("DictionaryReference", "Unable to parse reference map", ex);
		}
		
		return res;
	}

	@Override
	public boolean advance() {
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

	/**
	 * Moves back to the previous entry at the given resolution (4 = verse, 1 = division).
	 */
	public boolean retreat(int resolution) {
		SqliteBibleDatabase db;
		boolean res = false;

		db = (SqliteBibleDatabase)BookFactory.getInstance().getBookOfType(this.getBookId(), "Dictionary");
		if (db != null) {
			// Mirrors advance but lands on the last item of the previous unit. From chapter 3,
			// verse 1, it moves to chapter 2 and the verse becomes verseCount for chapter 2.
			if (resolution >= 4 && this.getVerse() > 1) {
				this.setVerse(this.getVerse() - 1);
				res = true;
			} else if (resolution >= 3 && this.getChapter() > 1) {
				this.setChapter(this.getChapter() - 1);
				// The chapter must be set first because verseCount reads the updated getChapter;
				// reversing the two lines would count the old chapter.
				this.setVerse(db.verseCount(this.getDivision(), this.getBook(), this.getChapter()));
				res = true;
			} else if (resolution >= 2 && this.getBook() > 1) {
				this.setBook(this.getBook() - 1);
				this.setChapter(db.getChapterCount(this.getDivision(), this.getBook()));
				this.setVerse(db.verseCount(this.getDivision(), this.getBook(), this.getChapter()));
				res = true;
			} else if (resolution >= 1 && this.getDivision() > 1) {
				this.setDivision(this.getDivision() - 1);
				this.setBook(db.getBookCount(this.getDivision()));
				this.setChapter(db.getChapterCount(this.getDivision(), this.getBook()));
				this.setVerse(db.verseCount(this.getDivision(), this.getBook(), this.getChapter()));
				res = true;
			}
		}
		
		return res;
	}

	public DictionaryReference duplicate() {
		// Uses the protected no-argument constructor and then copies all six fields, so the copy
		// changes independently of this one.
		DictionaryReference dup = new DictionaryReference();

		dup.setBookId(this.getBookId());
		dup.setType(this.getType());
		dup.setDivision(this.getDivision());
		dup.setBook(this.getBook());
		dup.setChapter(this.getChapter());
		dup.setVerse(this.getVerse());
		
		return dup;
	}

	@Override
	public String toString() {
		BaseBook bk;

		bk = BookFactory.getInstance().getBookOfType(this.getBookId(), this.getType());
		if (bk != null) {
			// Dictionary and topical books show the short title followed by the entry's name;
			// other books show the title followed by the verse number, and an unknown book gives
			// an empty string.
			if (bk instanceof SqliteBibleDatabase && (("1".equals(bk.normalizeName("IsDictionary")) || "1".equals(bk.normalizeName("Topical"))))) {
				return bk.getBookInfo().getShortTitle() + " " + ((SqliteBibleDatabase)bk).getVerseName(this);
			} else {
				return bk.getBookInfo().getShortTitle() + " " + this.getVerse();
			}
		} else {
			return "";
		}
	}
}
