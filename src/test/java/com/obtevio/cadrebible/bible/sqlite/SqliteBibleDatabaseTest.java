/*
 * Tests the sample commentary without the activity. A verse is set on the kjv book's current
 * passage and resolved, then mapped to a commentary entry, and that entry becomes the commentary's
 * current passage. The HTML formatted for the split window is searched for the covering entry, the
 * heading chain that scrolling follows and the cross-reference links. The search test commits the
 * SearchSections preference before calling search, which limits what the query returns.
 */
package com.obtevio.cadrebible.bible.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The sample commentary shown beside a Bible verse, opened through BookFactory. */
@RunWith(RobolectricTestRunner.class)
public class SqliteBibleDatabaseTest extends InstalledAppTestCase {

	/**
	 * As MainActivity.syncWindows: the main window's verse is mapped into the commentary, which is
	 * then formatted for the split window as PopulateBookTask does.
	 */
	private String commentaryFor(int division, int book, int chapter, int verse) {
		BaseBook commentary = BookFactory.getInstance().getBook("mhcc");
		Passage passage = kjv.getCurrentPassage();
		passage.setDivision(division);
		passage.setBook(book);
		passage.setChapter(chapter);
		passage.setVerse(verse);
		// The resolved Bible passage picks the entry. For verse 2 this is the entry headed Gen
		// 1:1-2, whose span id ends in that verse.
		Passage entry = commentary.getLastPassage(kjv.resolvePassage(passage));
		commentary.setCurrentPassage(entry);
		return commentary.formatPassage(entry, "Split", 720, 1280, true, true, null, "populator");
	}

	@Test
	public void showsTheEntryThatCoversAVerse() {
		String html = commentaryFor(1, 1, 1, 2);
		assertTrue(html.contains("<span class=\"versespan\" id=\"mhcc:1:1:1:2\"><strong>Gen 1:1-2 </strong>This sample note sums up the opening of the chapter"));
		// The page script scrolls between entries by the heading's nextid: the entry at verse 3.
		assertTrue(html.contains("<span id=\"heading-mhcc:1:1:1:2\" nextid=\"heading-mhcc:1:1:1:3\""));
	}

	@Test
	public void linksOtherEntriesAndSaysWhenThereIsNone() {
		// Verse 4 falls inside the Gen 1:3-5 entry. Its cross-reference becomes a clickable span
		// whose handler passes the span's left and top on screen, then the target key
		// kjv:1:1:2:1:1.
		assertTrue(commentaryFor(1, 1, 1, 4).contains("<strong>Gen 1:3-5 </strong>The rest of the chapter continues the same scene. See <span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&kjv:1:1:2:1:1'\">Gen 2:1</span>."));
		// The sample has no entry at this reference, so the formatter falls back to the
		// no-commentary message instead of returning an empty page.
		assertTrue(commentaryFor(2, 2, 2, 1).contains("No commentary for selected reference"));
	}

	@Test
	public void anyWordSearchKeepsEveryWordToTheChosenSection() {
		// commit() rather than apply() writes the preference before search reads it.
		Utils.getPreferences().edit().putString("SearchSections", "Exod").commit();
		// "sums" is in the first entry of every chapter; the section holds both words to Exodus.
		QueryResult result = BookFactory.getInstance().getBook("mhcc").search("sums scene", 100, 1);
		// All four hits are in Exodus, at verses 1 and 3 of chapters 1 and 2. An entry that holds
		// only one of the two words is still listed.
		assertEquals("[MHCC Exod 1:1, MHCC Exod 1:3, MHCC Exod 2:1, MHCC Exod 2:3]", Arrays.toString(result.getPassages()));
	}
}
