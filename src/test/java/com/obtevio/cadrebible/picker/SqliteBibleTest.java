/*
 * Exercises the sample Bible held in the inherited kjv field through the calls the app itself
 * makes: formatPassage for a whole chapter, search for the first page of results, and Passage
 * advance and retreat for paging. The helpers at and chapter take the book's current passage, move
 * it to the requested place and hand it on, so every call repositions that one passage. Settings
 * written through settings() are committed to the app's shared preferences and stay in force for
 * the later steps of the same test. That is why the search tests change modes in sequence, and
 * each assertion there depends on the settings left by the steps before it.
 */
package com.obtevio.cadrebible.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The sample Bible opened through BookFactory: a chapter as the main window shows it, search, paging. */
@RunWith(RobolectricTestRunner.class)
public class SqliteBibleTest extends InstalledAppTestCase {

	/**
	 * A new editor is returned on each call, so callers chain their puts and must commit before
	 * search or formatting can see the change.
	 */
	private static SharedPreferences.Editor settings() {
		return Utils.getPreferences().edit();
	}

	/**
	 * Sets division, book, chapter and verse in that order on the passage from getCurrentPassage;
	 * as the assertions show, division 1 book 1 prints as Gen, division 1 book 2 as Exod, and
	 * division 2 books 1 and 2 as Matt and Mark.
	 */
	private Passage at(int division, int bookNumber, int chapter, int verse) {
		Passage passage = kjv.getCurrentPassage();
		passage.setDivision(division);
		passage.setBook(bookNumber);
		passage.setChapter(chapter);
		passage.setVerse(verse);
		return passage;
	}

	/** As PopulateBookTask formats a passage for the main window. */
	private String chapter(int division, int bookNumber, int chapter) {
		// Always starts at verse 1 so the whole chapter is formatted, and passes null as the
		// search term so nothing is marked.
		return kjv.formatPassage(at(division, bookNumber, chapter, 1), "Main", 720, 1280, true, true, null, "populator");
	}

	/** As SearchTask searches a book: the first page of 100. */
	private String found(String text) {
		// Asks for page 1 with 100 results per page; the count check holds only while every match
		// fits on that one page.
		QueryResult result = kjv.search(text, 100, 1);
		assertEquals(result.getCount(), result.getPassages().length);
		return Arrays.toString(result.getPassages());
	}

	@Test
	public void formatsChapterWithVerseSpansFootnoteAndCrossReferenceLinks() {
		assertTrue(kjv instanceof SqliteBible);
		String html = chapter(1, 1, 1);
		// Each of the chapter's five verses gets an id span and a verse-number link, and no sixth
		// verse id appears, so Gen 1 has exactly five verses in the sample.
		for (int verse = 1; verse <= 5; verse++) {
			assertTrue(html.contains("<span class=\"versespan\" id=\"kjv:1:1:1:" + verse + "\">"));
			assertTrue(html.contains("href=\"internal://verseclick?kjv:1:1:1:" + verse + "\">" + verse + " </a>"));
		}
		assertFalse(html.contains("kjv:1:1:1:6"));
		assertTrue(html.contains("The Valley<br/>"));
		// Gen 1:1 word 9 "river" carries two cross-references and H5104; word 11 "clear." footnote a.
		assertTrue(html.contains("internal://multilink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&crossref=kjv:1:1:3:2:2&crossref=kjv:2:1:1:1:1&conlink=1:H5104:kjv&'\">river</span>"));
		assertTrue(html.contains("&footnote=Or%2C+bright.&'\">clear.</span>"));
	}

	@Test
	public void linkModeTwoGivesEachFootnoteAndCrossReferenceItsOwnLabel() {
		// The committed link mode stays set for the second chapter call below as well.
		settings().putInt("MainLinkMode", 2).commit();
		String html = chapter(2, 1, 1);
		// Matt 1:2 word 6 "boats" has footnote b, whose [link:] marker becomes a cross-reference span.
		assertTrue(html.contains("internal://footnote?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&Compare+%3Cspan+class%3D%22link%22"));
		assertTrue(html.contains("kjv%3A1%3A1%3A3%3A2%3A2%27%22%3EGen+3%3A2%3C%2Fspan%3E.'\">b</span>"));
		assertTrue(html.contains("<span class=\"wordsofchrist\">Look"));
		// Matt 2 in the same mode: its cross-reference gets its own numbered label, 2, linking to
		// word 2 of Gen 1:2.
		html = chapter(2, 1, 2);
		assertTrue(html.contains("internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&kjv:1:1:1:2:2'\">2</span>"));
	}

	@Test
	public void searchFindsWordPhraseAndWholeWords() {
		// Without whole-word matching Matt 1:2 is found as well; once SearchWholeWords is on it
		// drops out, so its match is only part of a longer word.
		assertEquals("[KJV Gen 1:1, KJV Gen 3:2]", found("river"));
		assertEquals("[KJV Matt 1:2, KJV Matt 1:3, KJV Matt 2:2]", found("net"));
		settings().putBoolean("SearchWholeWords", true).commit();
		assertEquals("[KJV Matt 1:3, KJV Matt 2:2]", found("net"));
		// In phrase mode only Gen 1:1 holds these four words in this order.
		settings().putInt("SearchMode", 2).commit();
		assertEquals("[KJV Gen 1:1]", found("the river ran clear"));
		// A one-word phrase is marked on the page by itself, not to the end of the verse.
		assertTrue(kjv.formatPassage(at(1, 1, 1, 2), "Main", 720, 1280, true, true, "hills", "populator").contains("<span class=\"searchterm\">hills</span> and"));
	}

	@Test
	public void searchByStrongsNumbersReferenceAndSection() {
		// A reference range is answered with its verses instead of being searched as text.
		assertEquals("[KJV Matt 2:1, KJV Matt 2:2, KJV Matt 2:3]", found("Matt 2:1-3"));
		// Limiting to the Gospels leaves only the Matthew verse of those that hold light.
		settings().putString("SearchSections", "Gospels").commit();
		assertEquals("[KJV Matt 2:3]", found("light"));
		// Every reference of several is held to the section.
		assertEquals("[KJV Matt 2:1]", found("Gen 1:1 Matt 2:1"));
		// Every word is held to the range, in any-words and in advanced mode.
		assertEquals("[KJV Matt 2:3]", found("light river"));
		settings().putInt("SearchMode", 3).commit();
		assertEquals("[KJV Matt 2:3]", found("light or river"));
		// Mode 0 and an empty section bring back the whole-Bible search; with SearchStrongs at 3
		// the tokens H5104 and G1350 match words tagged with those numbers.
		settings().putInt("SearchMode", 0).commit();
		settings().putString("SearchSections", "").putInt("SearchStrongs", 3).commit();
		QueryResult result = kjv.search("H5104 G1350", 100, 1);
		assertEquals("[KJV Gen 1:1, KJV Gen 3:2, KJV Matt 1:3, KJV Matt 2:2]", Arrays.toString(result.getPassages()));
		// The first result's first index is 9, the position of river in Gen 1:1, which the
		// formatting test shows carrying H5104.
		assertEquals(9, (int) result.getIndexes()[0][0]);
		// With Strong's numbers on, a reference is still found as a reference.
		assertEquals("[KJV Matt 2:1, KJV Matt 2:2, KJV Matt 2:3]", found("Matt 2:1-3"));
	}

	@Test
	public void stepsToNextAndPreviousChapter() {
		// As BibleWebViewClient's pageforward and pageback: advance() and retreat() move the passage.
		Passage passage = at(1, 1, 1, 3);
		// Gen 1 has no chapter before it, so retreat reports false; advance from verse 3 lands on
		// verse 1 of the next chapter.
		assertFalse(passage.retreat());
		assertTrue(passage.advance());
		assertEquals("KJV Gen 2:1", passage.toString());
		// Advancing from Gen 3, the last chapter of Genesis, crosses into Exodus 1; retreat then
		// goes to the start of Gen 3, not to the verse it left from.
		passage = at(1, 1, 3, 4);
		assertTrue(passage.advance());
		assertEquals("KJV Exod 1:1", passage.toString());
		assertTrue(passage.retreat());
		assertEquals("KJV Gen 3:1", passage.toString());
		// Mark 2 is the last chapter of the sample, so advance has nowhere to go and reports
		// false.
		assertFalse(at(2, 2, 2, 1).advance());
	}
}
