/*
 * Renders a passage of a book into a WebView panel off the UI thread, then updates that panel's
 * chrome. The background step takes five positional params, stores them in fields, waits for the
 * WebView to get a width and asks the book for HTML at that size. onPostExecute applies the panel
 * theme's colours, sets the reference and short title, loads the HTML and starts a
 * ReferenceLoadTask for the same position. Both completion and cancellation hide the mainStrongs
 * and splitStrongs progress bars; completion also hides the reference-loading bars.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

class PopulateBookTask extends AsyncTask {
	PopulateBookTask(MainActivity activity_) {
		activity = activity_;
	}
	final MainActivity activity;
	/**
	 * Set by buildContent and read later in showContent on the UI thread, so showContent must not
	 * run before buildContent.
	 */
	private WebView webView;
	private BaseBook book;
	/**
	 * May be replaced by the book's own passage type, and showContent uses the replaced value.
	 */
	Passage passage;
	TextView referenceView;
	String panelName;
	/**
	 * Returns the HTML, blank panel content if the layout or formatting failed, null after an
	 * early exception, or null if the task was cancelled.
	 */
	protected String buildContent(Object... params) {
		String content = null;
		try {
			// The params order is fixed: WebView, panel name, BaseBook, Passage, reference
			// TextView. Another order throws ClassCastException, which the outer catch logs.
			webView = (WebView) params[0];
			panelName = (String) params[1];
			book = (BaseBook) params[2];
			passage = (Passage) params[3];
			referenceView = (TextView) params[4];
			// Naming the worker thread after the book id makes log lines traceable.
			Thread.currentThread().setName("Populator " + book.getBookId());
			Passage passageInBook = book.getCurrentPassage().copy();
			//If the requested passage is of a different type than the book's, copy its position into the book's own passage type
			if (!passage.getClass().equals(passageInBook.getClass())) {
				passageInBook.setDivision(passage.getDivision());
				passageInBook.setBook(passage.getBook());
				passageInBook.setChapter(passage.getChapter());
				passageInBook.setVerse(passage.getVerse());
				// Only the position fields are carried across, and later steps use the book's
				// passage type.
				passage = passageInBook;
			}
			try {
				// Wait up to 100 x 100ms for the view to be laid out
				int attempts = 100;
				// At most 100 sleeps of 100 ms, about 10 seconds. The counter is decremented only
				// while the width is still 0.
				while (webView.getWidth() == 0 && attempts-- > 0) {
					try {Thread.sleep(100);} catch (Exception ex) {}
				}
				if (webView.getWidth() > 0) {
					// The task's toString() is passed in as an identifier, and onCancelled removes
					// the book filter registered under the same string.
					content = book.formatPassage(passage, panelName, webView.getWidth(), webView.getHeight(), true, true, activity.displayOptions, toString());
				} else {
					//Blank it
					content = activity.getEmptyContent(panelName);
				}
			} catch (Exception ex) {
				// Any failure while formatting falls back to the panel's empty content instead of
				// leaving it null.
				content = activity.getEmptyContent(panelName);
				Log.e("MainActivity.Populator", "Unable to open book ", ex);
			}
		} catch (Exception ex) {
			// Content stays null here, so showContent skips the rendering and only hides the
			// progress bars.
			Log.e("MainActivity.Populator", "Error while getting content", ex);
		}
		// A cancelled task yields null even when formatting succeeded.
		return isCancelled() ? null : content;
	}
	@Override
	protected Object doInBackground(Object... params) {
		return buildContent(params);
	}
	@Override
	protected void onPostExecute(Object object) {
		// A null result skips rendering in showContent.
		showContent((String) object);
	}	
	protected void showContent(String content) {
		try {
			if (content != null) {
				SharedPreferences prefs = Utils.getPreferences();
				// The theme key depends on the panel, for example "MainSelectedTheme" or
				// "SplitSelectedTheme", each with a Utils default.
				String sThemeName = prefs.getString(panelName + "SelectedTheme", Utils.getStringSetting(panelName + "SelectedTheme"));
				Map<String, Object> sColours = Utils.getSettings(prefs.getString("Themes_" + sThemeName, Utils.getStringSetting("Themes_" + sThemeName)));
				int sBackgroundColour = Utils.parseColour(sColours, "BackgroundColour");
				// The verse-number colour is used as the accent for both the reference text and
				// the book title.
				int sAccentColour = Utils.parseColour(sColours, "VerseNumberColour");
				if (referenceView != null) {
					// Parallel books resolve the passage first, and other kinds format it
					// directly.
					if (book.getBookInfo().getKind().equals("ParallelBook")) {
						referenceView.setText(book.formatReference(book.resolvePassage(passage)));
					} else {
						referenceView.setText(book.formatReference(passage));
					}
					((RelativeLayout) referenceView.getParent()).setBackgroundColor(sBackgroundColour);
					referenceView.setTextColor(sAccentColour);
				}
				webView.setBackgroundColor(sBackgroundColour);
				// The splitToolbars background is set whichever panel is being populated.
				activity.findViewById(R.id.splitToolbars).setBackgroundColor(sBackgroundColour);
				final TextView t2;
				// Any panel name other than "Main" updates the split title view.
				if (panelName.equals("Main")) {
					t2 = (TextView) activity.findViewById(R.id.mainBookName);
				} else {
					t2 = (TextView) activity.findViewById(R.id.splitBookName);
				}
				t2.setText(book.getBookInfo().getShortTitle());
				t2.setTextColor(sAccentColour);
				try {
					if (!isCancelled()) {
						// The asset base URL lets relative image paths in the HTML load from the
						// app's images folder.
						webView.loadDataWithBaseURL("file:///android_asset/images/", content, "text/html", "UTF-8", null);
						activity.showMetadata(book, passage);
						Map<String, Object> params = passage.toMap();
						// The key is bookId:division:book:chapter:verse with an optional :Reading
						// suffix, for example "b1:0:40:5:3" or "b1:0:40:5:3:2".
						new ReferenceLoadTask(activity).execute(panelName, book.getBookId() + ":" + passage.getDivision() + ":" + passage.getBook() + ":" + passage.getChapter() + ":" + passage.getVerse() + (params.containsKey("Reading") ? ":" + params.get("Reading") : ""), book, referenceView, webView);
					}
				} catch (Exception ex) {
					Log.e("MainActivity.Populator", "Unable to populate with data " + content, ex);
				}
			}
		} catch (Exception ex) {
			// Even after an error the progress bars below are still hidden.
			Log.e("MainActivity.Populator", "Error during postexecute", ex);
		}
		((ProgressBar) activity.findViewById(R.id.mainStrongs)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.mainStrongsLoading)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.splitStrongs)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.splitStrongsLoading)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.mainReferenceLoading)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.splitReferenceLoading)).setVisibility(View.GONE);
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (book != null) {
			// Removes the filter that formatPassage was given under this task's toString(). The
			// book is null if cancellation came before buildContent set it.
			book.removeFilter(this.toString());
		}
		((ProgressBar) activity.findViewById(R.id.mainStrongs)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.mainStrongsLoading)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.splitStrongs)).setVisibility(View.GONE);
        ((ProgressBar) activity.findViewById(R.id.splitStrongsLoading)).setVisibility(View.GONE);
	}
}
