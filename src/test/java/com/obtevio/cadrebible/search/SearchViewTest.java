/*
 * Drives search through the activity. The search button opens a panel in utilityFrame, and the
 * query box inside it is found by a depth-first walk. Searches are fired through onEditorAction
 * with the search action, as the keyboard's search key does. Results fill ResultList, and a tapped
 * row loads its passage into mainBrowser with the term marked.
 */
package com.obtevio.cadrebible.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.obtevio.cadrebible.MainActivityTestCase;
import com.obtevio.cadrebible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching the sample Bible from the search button: an empty query only brings a hint, a word
 * lists the verses that hold it, and a tapped result opens in the main window with the word marked.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchViewTest extends MainActivityTestCase {

	@Test
	public void searchAndOpenAResult() throws Exception {
		activity.findViewById(R.id.searchButton).performClick();
		// The panel is built asynchronously, so the test polls for the query box rather than
		// reading it once.
		assertTrue(pumpUntil(() -> query() != null, 10000));
		query().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(activity.getString(R.string.hint_enter_phrase), ShadowToast.getTextOfLatestToast());

		query().setText("river");
		query().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = (ListView) activity.findViewById(R.id.ResultList);
		// River matches Gen 1:1 and Gen 3:2, so two rows appear, and the second row's tag names
		// 3:2.
		assertTrue(pumpUntil(() -> results.getChildCount() == 2, 10000));
		View row = results.getChildAt(1);
		assertTrue(row.getTag().toString(), row.getTag().toString().contains("3:2"));
		row.performClick();
		// The text confirms that Gen 3:2 has loaded, and the next check finds the word inside a
		// searchterm span.
		assertTrue(pumpUntil(() -> page(activity.findViewById(R.id.mainBrowser)).contains("They walked beside the"), 10000));
		assertTrue(page(activity.findViewById(R.id.mainBrowser)).contains("<span class=\"searchterm\">river"));
	}

	/** The query box at the top of the search panel. */
	private AutoCompleteTextView query() {
		return find(activity.findViewById(R.id.utilityFrame));
	}

	/**
	 * Searches depth first and returns the first box in child order; while the panel holds no such
	 * box it returns null, which the polling above depends on.
	 */
	private static AutoCompleteTextView find(View view) {
		if (view instanceof AutoCompleteTextView) {
			return (AutoCompleteTextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AutoCompleteTextView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
