/*
 * Unpacks three books from the server stubs before every test, then looks words up in three ways.
 * The first is a define link tapped in the page. The second is the dictionary's own search list,
 * opened through the library in the main window. The third is a Strong's link whose popover shows
 * a lexicon entry.
 */
package com.obtevio.cadrebible.dictionary.ui;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obtevio.cadrebible.MainActivityTestCase;
import com.obtevio.cadrebible.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Looking words up once the dictionary and the Strong's lexicons are installed from the server's
 * books, as the library installs a download: by the dictionary's word list, by the define link of
 * a selected word, and in a Strong's number popover.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryLookupTest extends MainActivityTestCase {

	@Before
	public void installDictionaries() {
		// @Before runs this for every test, so each lookup finds all three books installed.
		for (String id : new String[] {"dict1", "bdb", "tgd"}) {
			unpackServerBook(id);
		}
	}

	@Test
	public void lookUpAWord() throws Exception {
		// The two zeros are the tap position, which page links pass first. The plural still
		// reaches the entry headed River.
		tapLink("internal://define?0&0&rivers");
		assertTrue(popover().contains("<strong>River</strong>"));

		// The dictionary is opened in the main window from the library, then its word list.
		activity.findViewById(R.id.mainBookName).performClick();
		assertTrue(pumpUntil(() -> activity.findViewById(R.id.book_list) != null, 10000));
		tapBook((ListView) activity.findViewById(R.id.book_list), "dict1");
		activity.findViewById(R.id.svMain).performClick();
		assertTrue(pumpUntil(() -> activity.findViewById(R.id.dictQuery) != null, 10000));
		EditText query = (EditText) activity.findViewById(R.id.dictQuery);
		query.setText("riv");
		// The query runs through the search editor action, as the keyboard's search key sends it.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView words = (ListView) activity.findViewById(R.id.dictEntries);
		// The list must narrow to exactly one row before that row is tapped.
		assertTrue(pumpUntil(() -> words.getChildCount() == 1, 10000));
		words.performItemClick(words.getChildAt(0), 0, 0);
		assertTrue(pumpUntil(() -> page(activity.findViewById(R.id.mainBrowser)).contains("<strong>River</strong>"), 10000));
	}

	@Test
	public void strongsPopoverShowsTheLexiconEntry() throws Exception {
		// After the two position values the link carries H5104 and the kjv Bible. The popover's
		// text comes from an installed lexicon.
		tapLink("internal://conlink?10&20&1:H5104:kjv");
		assertTrue(popover(), popover().contains("Sample Hebrew Lexicon"));
	}
}
