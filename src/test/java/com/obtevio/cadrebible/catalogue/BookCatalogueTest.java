/*
 * Checks the catalogue singleton read from the bundled XML. The test covers the order of its
 * sections, the books under a section, the subset installed by the first run, one book's fields,
 * and lookup of a book by field value.
 */
package com.obtevio.cadrebible.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obtevio.cadrebible.InstalledAppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The catalogue read from the bundled CadreBibleCatalogue.xml, as the library screen lists it. */
@RunWith(RobolectricTestRunner.class)
public class BookCatalogueTest extends InstalledAppTestCase {

	/**
	 * Joins the ids with single spaces so that a whole list compares as one string. An empty array
	 * gives an empty string.
	 */
	private static String ids(Book[] books) {
		StringBuilder ids = new StringBuilder();
		for (Book book : books) {
			ids.append(ids.length() > 0 ? " " : "").append(book.getId());
		}
		return ids.toString();
	}

	@Test
	public void readsTheBundledCatalogue() {
		BookCatalogue catalogue = BookCatalogue.getInstance();
		// The store: its sections, then the books of each section.
		assertEquals("[Bible, Commentary, Dictionary, Cross Reference, Devotional, Reading Plan, Other, Children]",
				Arrays.toString(catalogue.getSections()));
		assertEquals("kjv prem", ids(catalogue.getBooksFor("Bible")));
		assertEquals("bdb dict1 tgd", ids(catalogue.getBooksFor("Dictionary")));
		// The installed list: only what the first run put in the library.
		assertEquals("kjv", ids(catalogue.getInstalledBooks("Bible", true)));
		assertEquals("mhcc", ids(catalogue.getInstalledBooks("Commentary", true)));
		// Dictionary has books in the store but none installed, so this list is empty.
		assertEquals("", ids(catalogue.getInstalledBooks("Dictionary", true)));
		Book kjv = catalogue.getBook("kjv");
		// The six fields are joined with | so that one assertion shows every field when any of
		// them differs.
		assertEquals("KJV|Sample Bible|Bible|Made-up sample text|1|false", kjv.getShortTitle() + "|" + kjv.getTitle() + "|"
				+ kjv.getGroup() + "|" + kjv.getSubtitle() + "|" + kjv.getSortOrder() + "|" + kjv.isRemote());
		assertTrue(catalogue.getBook("prem").isRemote());
		// findBook searches by field name and value, and must return the same instance that
		// getBook gave.
		assertSame(kjv, catalogue.findBook("shortname", "KJV"));
	}
}
