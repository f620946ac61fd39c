/*
 * Before each test, startStore starts the server on serverFolder, which a subclass may override,
 * and clears the busy state. The helpers read what the main window shows, queue a book and wait
 * for it to be installed, and find toolbar buttons or visible texts in the activity's view tree.
 */
package com.obtevio.cadrebible;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Before;

import java.io.File;

/**
 * Starts the program with the book server stand-in running on this machine (stubs/server), the
 * ServerUrl setting pointing at it, and the catalogue not yet refreshed in this run, as on a
 * fresh start of the app.
 */
public abstract class StoreTestCase extends MainActivityTestCase {
	@Before
	public void startStore() throws Exception {
		startServer(serverFolder());
		Utils.clearBusy();
	}

	/** The folder the server serves. */
	protected File serverFolder() throws Exception {
		return new File("stubs/server");
	}

	/** The HTML the main window shows last, or null. */
	protected static String mainPage() {
		return page(MainActivity.mainWebView);
	}

	/** The book the main window shows. */
	protected static BaseBook mainBook() {
		return MainActivity.mainBook;
	}

	/** Downloads and installs a free book the way the library's download button does. */
	protected void install(String id) throws InterruptedException {
		BookCatalogue.getInstance().queueBook(id);
		// The wait ends once the book is installed and the queue is empty, or after 20 seconds.
		// Its result is not checked, so callers must assert the outcome themselves.
		pumpUntil(() -> BookCatalogue.getInstance().isInstalled(id) && BookCatalogue.getInstance().getQueuedIds().length == 0, 20000);
	}

	/** The utility panel's toolbar button at this index (primary buttons first, then the others). */
	protected View toolbarButton(int index) {
		// The toolbar is the first child of the first child of the utility frame; each of its
		// children is one bar of buttons.
		ViewGroup toolbar = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.utilityFrame)).getChildAt(0)).getChildAt(0);
		for (int bar = 0; bar < toolbar.getChildCount(); bar++) {
			ViewGroup buttons = (ViewGroup) toolbar.getChildAt(bar);
			if (index < buttons.getChildCount()) {
				return buttons.getChildAt(index);
			}
			// Example: with bars of 4 and 3 buttons, index 5 skips the first bar, becomes 1, and
			// returns the second bar's second button; an index past all the bars gives null.
			index -= buttons.getChildCount();
		}
		return null;
	}

	/** Taps the shown view inside the view with this id whose text is this. */
	protected void tapText(int within, String text) throws InterruptedException {
		View view = findText(activity.findViewById(within), text);
		if (view == null) {
			throw new AssertionError("The panel shows no " + text);
		}
		view.performClick();
		pump(500);
	}

	private static View findText(View view, String text) {
		// Only shown views match, so a hidden view with the same text is passed over.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// Searches depth first; the loop condition ends at once for a view that is not a group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
