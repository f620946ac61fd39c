package com.obtevio.cadrebible;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.picker.SqliteBible;
import com.obtevio.cadrebible.calendar.DevotionalDatabase;
import com.obtevio.cadrebible.calendar.DevotionalReference;
import com.obtevio.cadrebible.dictionary.ui.DictionaryReference;
import com.obtevio.cadrebible.dictionary.ui.SqliteBibleDatabase;
import com.obtevio.cadrebible.b.parallel.ParallelBook;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.browser.ReferenceHistoryItem;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.catalogue.BookCatalogueListener;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.a.HighlightData;
import com.obtevio.cadrebible.util.Utils;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.PopoverSize;

@SuppressLint("NewApi")
class BibleWebViewClient extends WebViewClient {

    /**
     * Owning activity. It supplies view lookups, history, the popover and the editors, and a
     * handler that every Toast in this class is posted through.
     */
    final MainActivity activity;

    BibleWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Runs after a page load in any web view served by this client. Only the main and split panes
     * are unhidden and have their selection replayed, so popover views pass through untouched.
     */
    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);

        // The pane is made visible here, after its content has loaded.
        if (view.equals(MainActivity.mainWebView)) {
			MainActivity.mainWebView.setVisibility(View.VISIBLE);
			if (MainActivity.mainBook != null) {
                MainActivity.mainBook.getCurrentPassage();
            }
		} else if (view.equals(MainActivity.splitWebView)) {
            MainActivity.splitWebView.setVisibility(View.VISIBLE);
			if (MainActivity.splitBook != null) {
                MainActivity.splitBook.getCurrentPassage();
            }
		}
		
		// highlight verses if any highlights have been added to array list
		if (view.equals(MainActivity.mainWebView) ||
                view.equals(MainActivity.splitWebView)) {
            // The outer condition guarantees the view is one of the two panes, so the ternary's
            // else branch is always the split pane's list.
            ArrayList<Passage> alSelectedVerses =
                    (view.equals(MainActivity.mainWebView)
                            ? MainActivity.mainSelectedVerses
                            : MainActivity.splitSelectedVerses);
            if (alSelectedVerses != null) {
                // The list is copied to an array first, and the loop walks that snapshot rather
                // than the live list.
                Passage[] selectedVerses
                        = alSelectedVerses.toArray(new Passage[0]);
                if ((selectedVerses != null) && (selectedVerses.length > 0)) {
                    for (Passage selectedVerse : selectedVerses) {
                        // Builds one JavaScript call per remembered passage, for example
                        // "javascript:selectVerse('verseselector:abc:1:40:5:3');" for book id abc,
                        // division 1, book 40, chapter 5, verse 3. The page must use the same
                        // colon-separated id format as the deselect call in the verseclick branch.
                        view.loadUrl("javascript:selectVerse('verseselector:" +
                                selectedVerse.getBookId() + ":" +
                                selectedVerse.getDivision() + ":" +
                                selectedVerse.getBook() + ":" +
                                selectedVerse.getChapter() + ":" +
                                selectedVerse.getVerse() + "');");
                    }
                }
            }
		}
    }
    
    /**
     * Returns true for every URL whose scheme is "internal", which stops the WebView from
     * navigating. Any other URL, or one that fails to parse, goes to the superclass.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean bResult;
    	
        // ui stays null when parsing fails, which sends the URL to the superclass further down.
        URI ui = null;
        String u = null;
        String s = null;
        String t = null;
	    try {
	        ui = new URI(url);
		    s = ui.getScheme();
	    	t = ui.getHost();
		    u = ui.getRawQuery();
		} catch (Exception e) {
            u = null;
		}
	    
		// From here on, t selects the action and u carries its arguments, separated by ':' or '&'
		// depending on the action.
		if ((ui != null) && ("internal".equals(s))) {
			bResult = true;

		    // Any view that is not the split pane, including a popover view, is treated as the
		    // main pane for book, window name, scroll view and selection list.
		    BaseBook currentBook = (view.equals(MainActivity.splitWebView)
                    ? MainActivity.splitBook : MainActivity.mainBook);
		    String whichWindow = (view.equals(MainActivity.splitWebView)
                    ? "Split" : "Main");
            TextView scrollView
                    = (TextView) (view.equals(MainActivity.splitWebView)
                    ? activity.findViewById(R.id.svSplit)
                    : activity.findViewById(R.id.svMain));
            ArrayList<Passage> alActiveHighlights =
                    (view.equals(MainActivity.splitWebView)
                            ? MainActivity.splitSelectedVerses
                            : MainActivity.mainSelectedVerses);

		    // Consumed with no action, so the WebView does not try to load it.
		    if ("prefetch".equals(t)) {
		    	// Nothing to do
		    } else if ("topreference".equals(t)) {
                // The pane work is handed to ReferenceLoadTask with the window name, raw query,
                // current book, scroll view and web view. Views other than the two panes are
                // ignored.
                if (view.equals(MainActivity.mainWebView) ||
                        view.equals(MainActivity.splitWebView)) {
                    new ReferenceLoadTask(activity)
                            .execute(whichWindow, u, currentBook,
                                    scrollView, view);
                }
			} else if ("verseclick".equals(t)) {
			    // Everything in this branch sits inside one try, so a malformed query or a failing
			    // lookup ends in a Toast of the exception text rather than an escaped exception.
			    try {
                    // Maps the colon-separated parts to the Passage map keys. "abc:1:40:5:3" gives
                    // Database "abc", Division 1, Book 40, Chapter 5, Verse 3. A sixth part would
                    // index past sa and throw, and a non-numeric part throws
                    // NumberFormatException; both are caught below.
                    String [] sa = {"Database", "Division", "Book", "Chapter",
                            "Verse"};
                    String [] astrParts = u.split("[:]");
                    Map<String,Object> mapBookmark = new HashMap<>();
                    mapBookmark.put(sa[0], astrParts[0]);
                    for (int iIndex = 1; iIndex < astrParts.length; iIndex++) {
                        mapBookmark.put(sa[iIndex], Integer.parseInt(
                                astrParts[iIndex]));
                    }

                    BaseBook book;
                    Passage ref;

                    // Keep the current book for a verse from another book id,
                    // unless the current book is a reading plan
                    if (!currentBook.getBookId().equals(astrParts[0]) &&
                            !(currentBook instanceof
                                    ReadingPlanModule)) {
                        book = currentBook;
                        ref = currentBook.getCurrentPassage().copy();
                    } else {
                        book = BookFactory.getInstance().getBook(
                            astrParts[0]);
                        ref = book.getCurrentPassage().copy();
                    }

                    // Selection changes only when fromMap reports that the map could be applied.
                    // The passage is also set as the book's current passage before the toggle.
                    if (ref.fromMap(mapBookmark, true)) {
                        book.setCurrentPassage(ref);
                        // The lookup uses Passage equality. A passage already in the list is
                        // removed and deselected on the page; otherwise the else branch selects
                        // it, so a second tap on a verse undoes the first.
                        int iIndex = alActiveHighlights.indexOf(ref);
                        if (iIndex >= 0) {
                            alActiveHighlights.remove(ref);
                            // The deselect id must match the selectVerse id exactly, so both are
                            // built from the same five fields in the same order.
                            view.loadUrl("javascript:deselectVerse('" +
                                    "verseselector:" + ref.getBookId() + ":" +
                                    ref.getDivision() + ":" + ref.getBook() + ":" +
                                    ref.getChapter() + ":" + ref.getVerse() + "')");
                        } else {
                            // Reading-plan panes add no history entry here and are also skipped by
                            // the sync block below.
                            if (!(currentBook instanceof
                                    ReadingPlanModule)) {
                                // Add to history
                                ReferenceHistoryItem rhi = new
                                    ReferenceHistoryItem(ref);
                                activity.addReferenceToHistory(
                                        whichWindow, rhi);
                            }
                            SharedPreferences sharedPreferences
                                    = Utils.getPreferences();
                            SharedPreferences.Editor editor
                                    = sharedPreferences.edit();

                            // The stored entry is what onPageFinished replays after the next load
                            // of this pane.
                            alActiveHighlights.add(ref.copy());
                            view.loadUrl("javascript:selectVerse('verseselector:" +
                                ref.getBookId() + ":" + ref.getDivision() + ":" +
                                ref.getBook() + ":" + ref.getChapter() + ":" +
                                ref.getVerse() + "');");

                            // WindowsSync picks which taps drive the other pane. Values 1 or 3 let
                            // a main-pane tap move the split pane, and 2 or 3 let a split-pane tap
                            // move the main pane, so 3 syncs both ways. Any other value syncs
                            // neither.
                            if (!(currentBook instanceof
                                    ReadingPlanModule)) {
                                int windowSync = sharedPreferences.getInt(
                                        "WindowsSync", Utils.getIntSetting(
                                                "WindowsSync"));
                                if ((view.equals(MainActivity.mainWebView)) &&
                                        ((windowSync == 1) || (windowSync == 3))) {
                                    // The tapped passage is resolved in the main book and then
                                    // mapped by the split book's getLastPassage to the split
                                    // pane's matching passage.
                                    Passage mainRef = MainActivity.mainBook.resolvePassage(ref);
                                    Passage splitRef
                                            = MainActivity.splitBook.getLastPassage(mainRef);
                                    // Stores the tapped passage as the main pane's last reference.
                                    // The editor is committed only after the split pane has been
                                    // redrawn.
                                    editor.putString("MainLastReference",
                                            Utils.mapToString(ref.toMap()));
                                    Passage mainRefNew
                                        = MainActivity.splitBook.getCurrentPassage();
                                    // The split book's current passage is filled from the mapped
                                    // passage. The split pane is redrawn only when that succeeds.
                                    if (mainRefNew.fromMap(splitRef.toMap(), true)) {
                                        try {
                                            ReferenceHistoryItem rhi = new
                                            ReferenceHistoryItem(ref);
                                            activity.addReferenceToHistory(
                                                    "Split", rhi);
                                        } catch(Exception e){
                                            Log.e("MainActivity",
                                                "Error adding history during verse click", e);
                                        }
                                        TextView syncScrollView = (TextView) activity
                                                .findViewById(R.id.svSplit);
                                        // Passing null leaves the split pane with no selection
                                        // given for this redraw.
                                        activity.displayPassage(MainActivity.splitWebView,
                                            "Split",
                                            MainActivity.splitBook,
                                            mainRefNew.copy(),
                                            syncScrollView,
                                            null);
                                    }
                                    // Commits in both cases, even when the split pane was not
                                    // redrawn.
                                    editor.commit();
                                } else if ((view.equals(MainActivity.splitWebView))
                                        && ((windowSync == 2) || (windowSync == 3))) {
                                    // Mirror of the main-pane case: the tapped split passage is
                                    // resolved in the split book and mapped into the main book by
                                    // getLastPassage.
                                    Passage splitRef = MainActivity.splitBook.resolvePassage(ref);
                                    Passage mainRef = MainActivity.mainBook.getLastPassage(splitRef);
                                    editor.putString("SplitLastReference",
                                            Utils.mapToString(ref.toMap()));
                                    Passage mainRefNew
                                            = MainActivity.mainBook.getCurrentPassage();
                                    // Here the history item is built from the main pane's updated
                                    // passage, and the main pane is redrawn only when fromMap
                                    // succeeds.
                                    if (mainRefNew.fromMap(mainRef.toMap(), true)) {
                                        try {
                                            ReferenceHistoryItem rhi = new
                                                ReferenceHistoryItem(mainRefNew);
                                            activity.addReferenceToHistory(
                                                    "Main", rhi);
                                        } catch(Exception e){
                                            Log.e("MainActivity",
                                                "Error adding history during verse click", e);
                                        }
                                        TextView syncScrollView = (TextView) activity
                                                .findViewById(R.id.svMain);
                                        activity.displayPassage(MainActivity.mainWebView,
                                            "Main",
                                            MainActivity.mainBook,
                                            mainRefNew.copy(),
                                            syncScrollView,
                                            null);
                                    }
                                    editor.commit();
                                }
                            }
                        }
                    }
			        // Show or hide the verse actions menu
			        if (alActiveHighlights.size() == 0) {
                        // The menu follows the total list size after this tap, so it stays open
                        // while any earlier selections remain.
                        activity.hideVerseActionsMenu();
                    } else {
                        activity.showVerseActionsMenu();
                    }
                } catch (final Exception e) {
                    // Posted through the handler. The exception is declared final so the anonymous
                    // Runnable can read it.
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, e.toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
		     } else if ("bookmarkclick".equals(t)) {
                 // Same query format as verseclick, but with no surrounding try, so a malformed
                 // query throws out of this method.
                 String [] sa = {"Database", "Division", "Book", "Chapter", "Verse"};
                 String [] astrParts = u.split("[:]");
                 Map<String,Object> mapBookmark = new HashMap<>();
                 mapBookmark.put(sa[0], astrParts[0]);
                 for (int iIndex = 1; iIndex < astrParts.length; iIndex++) {
                    mapBookmark.put(sa[iIndex], Integer.parseInt(astrParts[iIndex]));
                 }
                 // A link naming another book id switches to that book, unless the pane shows a
                 // ParallelBook, which keeps its parallel handling below.
                 if (!currentBook.getBookId().equals(astrParts[0])
                        && !currentBook.getBookInfo().getKind().equals("ParallelBook"))
                     currentBook = BookFactory.getInstance().getBook(
                             astrParts[0]);
                 Passage ref;
                 // In a parallel pane, the passage is filled in the named book and then passed
                 // through that book's resolvePassage before the bookmark lookup.
                 if (currentBook.getBookInfo().getKind().equals(
                         "ParallelBook")) {
                     BaseBook book = BookFactory.getInstance().getBook(
                             astrParts[0]);
                     ref = book.getCurrentPassage();
                     ref.fromMap(mapBookmark, true);
                     ref = book.resolvePassage(ref);
                 } else {
                     ref = currentBook.getCurrentPassage();
                     ref.fromMap(mapBookmark, true);
                 }
                 // All bookmarks at the reference are handed to the editor, with no margin notes.
                 Bookmark[] aBookmarks = PersonalDataStore.getInstance().
                        getBookmarksByReference(ref);
                 activity.showBookmarkEditor(aBookmarks, null);
			 } else if ("marginnoteclick".equals(t)) {
                 String [] sa = {"Database", "Division", "Book", "Chapter", "Verse"};
                 String [] astrParts = u.split("[:]");
                 Map<String,Object> mapBookmark = new HashMap<>();
                 mapBookmark.put(sa[0], astrParts[0]);
                 for (int iIndex = 1; iIndex < astrParts.length; iIndex++) {
                     mapBookmark.put(sa[iIndex], Integer.parseInt(astrParts[iIndex]));
                 }
                 if (!currentBook.getBookId().equals(astrParts[0])
                         && !currentBook.getBookInfo().getKind().equals("ParallelBook"))
                     currentBook = BookFactory.getInstance().getBook(
                             astrParts[0]);
                 Passage ref;
                 if (currentBook.getBookInfo().getKind().equals(
                         "ParallelBook")) {
                     BaseBook book = BookFactory.getInstance().getBook(
                             astrParts[0]);
                     ref = book.getCurrentPassage();
                     ref.fromMap(mapBookmark, true);
                     ref = book.resolvePassage(ref);
                 } else {
                     ref = currentBook.getCurrentPassage();
                     ref.fromMap(mapBookmark, true);
                 }
                 // Three outcomes: more than one note opens the combined editor (posted to the
                 // handler), exactly one opens the note editor directly, and none shows a Toast.
                 final MarginNote[] aNotes = PersonalDataStore.getInstance().getMarginNotesByReference(ref);
                 if (aNotes.length > 1) {
                     activity.handler.post(new Runnable() {
                         @Override
                         public void run() {
                             activity.showBookmarkEditor(null, aNotes);
                         }
                     });
                 } else if (aNotes.length > 0) {
                     activity.showNoteEditor(aNotes[0], null);
                 } else {
                     activity.handler.post(new Runnable() {
                         @Override
                         public void run() {
                             Toast.makeText(activity, R.string.no_margin_notes,
                                     Toast.LENGTH_SHORT).show();
                         }
                     });
                 }
			 } else if ("studynoteclick".equals(t)) {
                 // The query is "x&y&bookId:division:book:chapter:verse". The first two values are
                 // a position inside the page, in dp.
                 Log.d("MainActivity.studyNoteClick", u);

                 // The view's screen position in pixels is converted to dp and added to the page
                 // position. For x "12.7", the int cast gives 12, and the final x is 12 plus the
                 // view's left edge in dp.
                 int[] coords = new int[2];
                 view.getLocationOnScreen(coords);

                 String [] astrParams = u.split("[&]");
                 int iX = (int) Float.parseFloat(astrParams[0]) +
                         Utils.pxToDp(coords[0]);
                 int iY = (int) Float.parseFloat(astrParams[1]) +
                         Utils.pxToDp(coords[1]);

                 String [] sa = {"Database", "Division", "Book", "Chapter", "Verse"};
                 String [] astrParts = astrParams[2].split("[:]");
                 Map<String,Object> mapBookmark = new HashMap<>();
                 mapBookmark.put(sa[0], astrParts[0]);
                 for (int iIndex = 1; iIndex < astrParts.length; iIndex++) {
                     mapBookmark.put(sa[iIndex], Integer.parseInt(
                             astrParts[iIndex]));
                 }
                 if (!currentBook.getBookId().equals(astrParts[0])
                         && !currentBook.getBookInfo().getKind().equals(
                                 "ParallelBook")) {
                     currentBook = BookFactory.getInstance().getBook(
                             astrParts[0]);
                 }

                 // Popover styling starts from the window's theme name. The theme's settings
                 // string is stored under "Themes_" plus that name, and each preference falls back
                 // to Utils' default for the same key.
                 SharedPreferences sharedPreferences
                         = Utils.getPreferences();
                 String sTheme = sharedPreferences.getString(whichWindow
                             + "SelectedTheme", Utils.getStringSetting(
                         whichWindow + "SelectedTheme"));
                 Map<String, Object> mapSettings = Utils.getSettings(
                         sharedPreferences.getString("Themes_" + sTheme,
                                 Utils.getStringSetting("Themes_" + sTheme)));
                 int iBackgroundColor = Utils.parseColour(mapSettings,
                                 "BackgroundColour",false);
                 int iTextColor = Utils.parseColour(mapSettings,
                                 "TextColour", false);
                 // Font size and link mode are read per window, so main and split popovers can
                 // differ.
                 int iFontSize = sharedPreferences.getInt(
                         whichWindow + "FontSize", Utils.getIntSetting(
                                 whichWindow + "FontSize"));
                 int iLinkColor = Utils.parseColour(mapSettings,
                                 "LinkColour", false);
                 int iLinkMode = sharedPreferences.getInt(
                                 whichWindow + "LinkMode", Utils.getIntSetting(
                                 whichWindow + "LinkMode"));
                 String sFontFamily = sharedPreferences.getString(
                                 whichWindow + "FontName", Utils.getStringSetting(
                                 whichWindow + "FontName"));

                 String sSILFontPath = "file:///android_asset/fonts/";

                 Passage ref;
                 // baseBook is set only for parallel panes, and later decides which book supplies
                 // the study notes.
                 BaseBook baseBook = null;
                 if (currentBook.getBookInfo().getKind().equals(
                         "ParallelBook")) {
                     baseBook = BookFactory.getInstance().getBook(astrParts[0]);
                     ref = baseBook.getCurrentPassage();
                     ref.fromMap(mapBookmark, true);
                 } else {
                     ref = currentBook.getCurrentPassage();
                     ref.fromMap(mapBookmark, true);
                 }
                 StringBuilder html = new StringBuilder();
                 html.append("<html><head><style type=\"text/css\">");
                 // No @font-face rule is written for fonts whose name starts with "Droid". An
                 // empty font name is replaced by DejaVuSans, which is then used in the body rule
                 // as well.
                 if (!sFontFamily.startsWith("Droid")) {
                     if (!sFontFamily.equals(""))
                         html.append("@font-face {font-family: '" +
                                     sFontFamily + "'; src: url('" +
                                     sSILFontPath + sFontFamily + ".png');}");
                     else {
                         sFontFamily = "DejaVuSans";
                         html.append("@font-face {font-family: '" +
                                     "DejaVuSans" + "'; src: url('" +
                                     sSILFontPath + "DejaVuSans" +
                                     ".png');}");
                     }
                 }
                 html.append("body {margin: 0; padding: 6px; color: #");
                 // Each colour int is written in lower-case hex with at least six digits, for
                 // example 0x1a2b3c gives "1a2b3c" after the "#".
                 html.append(String.format("%06x",iTextColor));
                 html.append("; background-color: #");
                 html.append(String.format("%06x",iBackgroundColor));
                 html.append("; font: ");
                 html.append(iFontSize);
                 html.append("px \"");
                 html.append(sFontFamily);
                 html.append("\", sans-serif;} span.jump {text-decoration: none; border-bottom: 1px dotted #");
                 html.append(String.format("%06x",iLinkColor));
                 html.append(";} ");
                 // Link mode 1 draws links with a dotted underline. Any other value shows them as
                 // small superscript text in the link colour.
                 if (iLinkMode == 1) {
                     html.append(" span.link {text-decoration: none; border-bottom: 1px dotted #");
                     html.append(String.format("%06x",iLinkColor));
                     html.append(";}");
                 } else {
                     html.append(" span.link {color: #");
                     html.append(String.format("%06x",iLinkColor));
                     html.append("; vertical-align: super; font-size: 75%}");
                 }
                 html.append("");
                 html.append("</style></head><body>");

                 HighlightData [] hd;

                 if (baseBook != null) {
                     // The chosen book is cast to SqliteBible for getStudyNotes. A book of another
                     // type throws ClassCastException here, with no catch in this branch.
                     hd = ((SqliteBible)baseBook).getStudyNotes(ref);
                 } else {
                     hd = ((SqliteBible)currentBook).getStudyNotes(ref);
                 }
                 StringBuilder sbRefs = new StringBuilder();
                 // Each note is inserted at the front with its rule in front of it, so the order
                 // is reversed. Notes A then B give "<hr/>B<hr/>A". Braces in note text become
                 // italic tags.
                 for (int iHD = 0; iHD < hd.length; iHD++) {
                     sbRefs.insert(0, hd[iHD].getNote().replaceAll("[{]","<i>").
                            replaceAll("[}]","</i>"));
                     sbRefs.insert(0,"<hr/>");
                 }
                 html.append(sbRefs.toString());

                 html.append("</body></html>");

                 // Study notes always open in a medium popover at the tap point.
                 activity.showPopover(iX, iY, iFontSize, html.toString(),
                         PopoverSize.MEDIUM);
             } else if ("footnote".equals(t)) {
                 // The query is "x&y&text", where text is a percent-encoded footnote. The popover
                 // starts small and is enlarged below according to the decoded length.
                 PopoverSize popoverSize = PopoverSize.SMALL;

                 int[] coords = new int[2];
                 view.getLocationOnScreen(coords);

                 String [] astrParams = u.split("[&]");
                 int iX = (int) Float.parseFloat(astrParams[0]) +
                        Utils.pxToDp(coords[0]);
                 int iY = (int) Float.parseFloat(astrParams[1]);
                 iY = Utils.pxToDp(coords[1]) + iY;

                 SharedPreferences sharedPreferences = Utils.getPreferences();
                 String sTheme = sharedPreferences.getString(whichWindow +
                            "SelectedTheme", Utils.getStringSetting(whichWindow +
                         "SelectedTheme"));
                 Map<String, Object> mapSettings = Utils.getSettings(
                            sharedPreferences.getString("Themes_" + sTheme,
                                    Utils.getStringSetting("Themes_" + sTheme)));
                 int iBackgroundColor = Utils.parseColour(mapSettings,
                                "BackgroundColour",false);
                 int iTextColor = Utils.parseColour(mapSettings,
                                "TextColour", false);
                 int iFontSize = sharedPreferences.getInt(whichWindow +
                            "FontSize", Utils.getIntSetting(whichWindow +
                            "FontSize"));
                 // The font family is picked from the book's Title, IsHebrew and IsGreek values,
                 // with separate Hebrew and Greek font preferences.
                 String sFontFamily = "";
                 String sFont = currentBook
                                .normalizeName("Title");
                 if (sFont.indexOf("Chinese") >= 0) {
                 } else if (currentBook.normalizeName("IsHebrew")
                                .equals("1")) {
                     sFontFamily = sharedPreferences.getString("HebrewFontName",
                                Utils.getStringSetting("HebrewFontName"));
                 } else if ("1".equals(currentBook.normalizeName("IsGreek"))
                                || sFont.indexOf("Greek") >= 0
                                || sFont.indexOf("Graece") >= 0
                                || sFont.indexOf("Septuagint") >= 0) {
                     sFontFamily = sharedPreferences.getString("GreekFontName",
                                Utils.getStringSetting("GreekFontName"));
                 } else {
                     sFontFamily = sharedPreferences.getString(whichWindow
                                + "FontName", Utils.getStringSetting(whichWindow
                                + "FontName"));
                 }
                 sFontFamily = "SBL_grk";
                 String sSILFontPath = "file:///android_asset/fonts/";
                 // iY1 places the popover one font size below the tap point. For a tap at y 200 dp
                 // with font size 18, it opens at 218.
                 int iY1 = iY + iFontSize;

                 StringBuilder html = new StringBuilder();
                 html.append("<html><head><style type=\"text/css\">");
                 html.append("@font-face {font-family: '" + sFontFamily +
                                "'; src: url('" + sSILFontPath + sFontFamily +
                                ".png');}");
                 html.append("body {margin: 0; padding: 6px; color: #");
                 html.append(String.format("%06x",iTextColor));
                 html.append("; background-color: #");
                 html.append(String.format("%06x",iBackgroundColor));
                 html.append("; font: ");
                 html.append(iFontSize);
                 html.append("px \"");
                 html.append(sFontFamily);
                 html.append("\", sans-serif;}</style></head><body>");

                 // Parameter is a URI-escaped string
                 try {
                     // URLDecoder also turns '+' into a space. On a malformed escape, the
                     // exception is swallowed and the popover shows an empty body at small size.
                     String sFootnote = URLDecoder.decode(astrParams[2], "UTF-8");
                     sFootnote = sFootnote.replaceAll("[{]","<i>").replaceAll("[}]","</i>");
                     html.append(sFootnote);
                     // Need to adjust height of popover to fit depending on the size
                     // of the footnote text
                     if (sFootnote.length() > 5000) {
                         popoverSize = PopoverSize.LARGE;
                     } else if (sFootnote.length() > 1000) {
                         popoverSize = PopoverSize.MEDIUM;
                     }
                 } catch(Exception ex) {
                     // Caught and ignored
                 }

                 html.append("</body></html>");

                 activity.showPopover(iX, iY1, iFontSize, html.toString(),
                         popoverSize);
			} else if ("crossreference".equals(t)) {
			    // The query is "x&y" followed by one or more
			    // "bookId:division:book:chapter:start:end" items separated by '&'. An empty book
			    // id means the main pane's book, and "?" means the translation chosen in a
			    // drop-down.
			    int[] coords = new int[2];
			    view.getLocationOnScreen(coords);

                String [] astrParams = u.split("[&]");
                int iX = (int) Float.parseFloat(astrParams[0]) +
                                Utils.pxToDp(coords[0]);
                int iY = (int) Float.parseFloat(astrParams[1]) +
                                Utils.pxToDp(coords[1]);

                SharedPreferences sharedPreferences = Utils.getPreferences();
                String sTheme = sharedPreferences.getString(whichWindow +
                                "SelectedTheme", Utils.getStringSetting(
                                whichWindow + "SelectedTheme"));
                Map<String, Object> mapSettings = Utils.getSettings(
                                sharedPreferences.getString("Themes_" + sTheme,
                                Utils.getStringSetting("Themes_" + sTheme)));
                int iBackgroundColor = Utils.parseColour(mapSettings,
                                "BackgroundColour",false);
                int iTextColor = Utils.parseColour(mapSettings,
                                "TextColour", false);
                int iLinkColor = Utils.parseColour(mapSettings,
                                "LinkColour", false);
                int iFontSize = sharedPreferences.getInt(whichWindow
                                + "FontSize", Utils.getIntSetting(
                                whichWindow + "FontSize"));
                int iLinkMode = sharedPreferences.getInt(
                                whichWindow + "LinkMode", Utils.getIntSetting(
                                whichWindow + "LinkMode"));
                String sFontFamily = sharedPreferences.getString(
                                whichWindow + "FontName", Utils.getStringSetting(
                                whichWindow + "FontName"));
                String sSILFontPath = "file:///android_asset/fonts/";

                int iY1 = iY + iFontSize;

                StringBuilder html = new StringBuilder();
                html.append("<html><head><style type=\"text/css\">");
                if (!sFontFamily.startsWith("Droid")) {
                    if (!sFontFamily.equals("")) {
                        html.append("@font-face {font-family: '" + sFontFamily +
                                    "'; src: url('" + sSILFontPath + sFontFamily +
                                    ".png');}");
                    } else {
                        sFontFamily = "DejaVuSans";
                        html.append("@font-face {font-family: '" + "DejaVuSans" +
                                    "'; src: url('" + sSILFontPath + "DejaVuSans" +
                                    ".png');}");
                    }
                }
                html.append("body {margin: 0; padding: 6px; color: #");
                html.append(String.format("%06x",iTextColor));
                html.append("; background-color: #");
                html.append(String.format("%06x",iBackgroundColor));
                html.append("; font: ");
                html.append(iFontSize);
                html.append("px \"");
                html.append(sFontFamily);
                html.append("\", sans-serif;} span.jump {text-decoration: none; border-bottom: 1px dotted #");
                html.append(String.format("%06x",iLinkColor));
                html.append(";} ");
                if (iLinkMode == 1) {
                    html.append(" span.link {text-decoration: none; border-bottom: 1px dotted #");
                    html.append(String.format("%06x",iLinkColor));
                    html.append(";}");
                } else {
                    html.append(" span.link {color: #");
                    html.append(String.format("%06x",iLinkColor));
                    html.append("; vertical-align: super; font-size: 75%}");
                }
                html.append("");
                html.append("</style></head><body>");

                // Each item adds its own block to the same popover, ended by a horizontal rule.
                for (int iIndex = 2; iIndex < astrParams.length; iIndex++) {
                    String [] astrParts = astrParams[iIndex].split("[:]");
                    String sBook = astrParts[0];
                    BaseBook book = MainActivity.mainBook;
                    if ((sBook != null) && (!sBook.equals(""))) {
                        if (sBook.equals("?")) {
                            // Add in the drop-list
                            String sBookId = sharedPreferences.getString(
                                    "CrossRefBook", Utils.getStringSetting(
                                        "CrossRefBook"));
                            Book [] abi = BookCatalogue.getInstance().
                                    getInstalledBooks(
                                            "Bible", true);
                            Book [] abi2 = BookCatalogue.getInstance().
                                    getInstalledBooks(
                                            "Hebrew/Greek/Latin", true);
                            // Installed Bibles and original-language books are merged into one
                            // list and sorted by title for the drop-down.
                            List<Book> alBooks
                                    = new ArrayList<>(
                                            Arrays.asList(abi));
                            alBooks.addAll(Arrays.asList(abi2));
                            Collections.sort(alBooks, new
                                    TitleComparator(activity));
                            // Fallback order: the saved translation if it opens as a Bible, else
                            // the split pane's book, and if that is not a Bible either, the first
                            // entry of the sorted list when any Bible is installed.
                            if ((sBookId != null) && (!"".equals(sBookId))) {
                                book =
                                BookFactory.getInstance().getBookOfType(
                                        sBookId, "Bible");
                            }
                            if ((book == null) || (!book.getBookInfo().getKind()
                                    .equals("Bible"))) {
                                book = MainActivity.splitBook;
                                if (!book.getBookInfo().getKind()
                                        .equals("Bible") && (abi.length > 0)) {
                                    book = BookFactory.getInstance().getBookOfType(
                                            alBooks.get(0).getId(), "Bible");
                                }
                            }
                            html.append("Translation: <select onchange=\"window" +
                                    ".location='internal://crossreferenceupdate?");
                            html.append(astrParts[1]);
                            html.append(":");
                            html.append(astrParts[2]);
                            html.append(":");
                            html.append(astrParts[3]);
                            html.append(":");
                            html.append(astrParts[4]);
                            html.append(":");
                            html.append(astrParts[5]);
                            html.append("&' + this.value\">");
                            for (Book book1 : alBooks) {
                                html.append("<option value=\"");
                                html.append(book1.getId());
                                html.append("\"");
                                // The option for the book in use is pre-selected.
                                html.append((book != null) && (book.getBookId()
                                        .equals(book1.getId()))
                                            ? " selected=\"selected\""
                                            : "");
                                html.append(">");
                                html.append(book1.getShortTitle());
                                html.append("</option>");
                            }
                            html.append("</select><p/>");
                        } else {
                            book = BookFactory.getInstance().getBook(sBook);
                        }
                    }
                    // A missing or non-numeric end falls back to the start verse. String.split
                    // drops trailing empty parts, so "abc:1:40:5:3:" has no sixth part and gives
                    // end 3. An end below the start, such as 7 to 3, is clamped to 7.
                    int iStart = Integer.parseInt(astrParts[4]);
                    int iEnd;
                    try {
                        iEnd = Integer.parseInt(astrParts[5]);
                    } catch(Exception ex) {
                        iEnd = iStart;
                    }
                    if (iEnd <  iStart) {
                        iEnd = iStart;
                    }
                    // The passage template comes from the chosen book, with its four location
                    // fields overwritten from the link.
                    Passage ref = book.getCurrentPassage()
                           .copy();
                    ref.setDivision(Integer.parseInt(astrParts[1]));
                    ref.setBook(Integer.parseInt(astrParts[2]));
                    ref.setChapter(Integer.parseInt(astrParts[3]));
                    ref.setVerse(Integer.parseInt(astrParts[4]));
                    // Only the drop-down case passes the reference through the chosen book's
                    // getLastPassage, as the crossreferenceupdate branch does.
                    if (sBook.equals("?"))
                        ref = book.getLastPassage(ref);
                    // The heading is a jump link handled by the jump branch, labelled by
                    // formatReference plus "-end" for ranges. Start 3 and end 5 give a label
                    // ending in "-5".
                    String sRef = "<span class=\"jump\" onclick=\"window.location='internal://jump?" + book.getBookId()
                            + ":" + ref.getDivision() + ":" + ref.getBook() + ":"
                            + ref.getChapter() + ":" + ref.getVerse() + "'\">" +
                            book.formatReference(ref) +
                            (iEnd == iStart ? "" : "-" + iEnd) +
                            "</span>";

                    StringBuilder sbVerses = new StringBuilder();

                    // The same ref is stepped through the range. Verse numbers are printed only
                    // when the range has more than one verse.
                    for (int iVerse = iStart; iVerse <= iEnd; iVerse++) {
                        ref.setVerse(iVerse);

                        if (iEnd != iStart) {
                            sbVerses.append(iVerse);
                            sbVerses.append(" ");
                        }

                        sbVerses.append(book.formatPassageFull(ref,
                            whichWindow, 0, 0,
                            false, false,
                            null, false, true, null)
                        );

                        sbVerses.append("<br/>");
                    }
                    html.append(sRef + "<p/>" + sbVerses.toString() + "<hr/>");
                }

                html.append("</body></html>");

                // Cross references always open in a medium popover.
                activity.showPopover(iX,iY1,iFontSize, html.toString(),
                        PopoverSize.MEDIUM);
			} else if ("conlink".equals(t)) {
			    // The query is "x&y&kind:number:bookId". Kind 1 picks the SILEOT font loaded from
			    // an SVG file, and any other kind uses SBL_grk.
			    int[] coords = new int[2];
			    view.getLocationOnScreen(coords);

                String [] astrParams = u.split("[&]");
                int iX = (int) Float.parseFloat(astrParams[0]) +
                               Utils.pxToDp(coords[0]);
                int iY = (int) Float.parseFloat(astrParams[1]);
                iY = Utils.pxToDp(coords[1]) + iY;

                SharedPreferences sharedPreferences = Utils.getPreferences();
                String sTheme = sharedPreferences.getString(whichWindow +
                            "SelectedTheme", Utils.getStringSetting(
                            whichWindow + "SelectedTheme"));
                Map<String, Object> mapSettings = Utils.getSettings(
                            sharedPreferences.getString("Themes_" + sTheme,
                            Utils.getStringSetting("Themes_" + sTheme)));
                int iBackgroundColor = Utils.parseColour(mapSettings,
                            "BackgroundColour",false);
                int iTextColor = Utils.parseColour(mapSettings,
                            "TextColour", false);
                int iFontSize = sharedPreferences.getInt(whichWindow
                            + "FontSize", Utils.getIntSetting(whichWindow
                            + "FontSize"));
                int iLinkColor = Utils.parseColour(mapSettings,
                            "LinkColour", false);
                int iY1 = iY + iFontSize;

                String [] astrParts = astrParams[2].split("[:]");
                // Save these to the instance of the main activity for possible later use
                // (e.g. breadcrumb link clicks)
                activity.concordanceTrail.clear();
                activity.concordanceTrail.add(astrParts);

                // Display the information popover
                StringBuilder html = new StringBuilder();
                html.append("<html><head><style type=\"text/css\">");
                String sFont = "SBL_grk";
                if (Integer.parseInt(astrParts[0]) == 1) {
                    sFont = "SILEOT";
                    html.append("@font-face {font-family: '" + sFont + "'; src: " +
                                    "url('file:///android_asset/fonts/" + sFont +
                                    ".svg#hebrew') format('svg');}");
                } else {
                    html.append("@font-face {font-family: '" + sFont + "'; src: " +
                                    "url('file:///android_asset/fonts/" + sFont +
                                    ".png');}");
                }

                html.append("body {margin: 0; padding: 6px; color: #");
                html.append(String.format("%06x",iTextColor));
                html.append("; background-color: #");
                html.append(String.format("%06x",iBackgroundColor));
                html.append("; font: ");
                html.append(iFontSize);
                html.append("px \"");
                html.append(sFont);
                html.append("\", sans-serif; direction: ltr} span.link, " +
                                "a.verseselector {color: #");
                html.append(String.format("%06x",iTextColor));
                html.append("; text-decoration: none; border-bottom: 1px dotted #");
                html.append(String.format("%06x",iLinkColor));
                html.append("};</style></head><body>");
                html.append("Strong's #: ");
                html.append(astrParts[1]);
                html.append("<p/>");
                BaseBook bb = BookFactory.getInstance().getBook(astrParts[2]);
                // The entry comes from the named book's lookupVerse with the number and kind. A
                // book id the factory cannot open would fail here, with no catch.
                html.append(bb.lookupVerse(astrParts[1], Integer.parseInt(astrParts[0])));
                html.append("</body></html>");

                activity.showPopover(iX, iY1, iFontSize, html.toString(),
                        PopoverSize.LARGE);
			} else if ("multilink".equals(t)) {
			    // The query is "x&y" followed by items that start with "footnote=", "crossref=" or
			    // "conlink=", separated by '&'.
			    int[] coords = new int[2];
			    view.getLocationOnScreen(coords);

                // Quote-adjacent ampersands are masked before splitting, so an ampersand inside
                // quoted text does not split an item. "'&'" becomes "_#_", "'&" becomes "_#", and
                // "&'" becomes "#_".
                String sQuery = u.replaceAll("\'&\'","_#_");
                sQuery = sQuery.replaceAll("\'&","_#");
                sQuery = sQuery.replaceAll("&\'","#_");
                String [] astrParams = sQuery.split("[&]");
                for (String sText: astrParams) {
                    sText.replaceAll("(_#_)","\'&\'");
                    sText.replaceAll("(_#)","\'&");
                    sText.replaceAll("(#_)","&\'");
                }
                int iX = (int) Float.parseFloat(astrParams[0]) +
                                Utils.pxToDp(coords[0]);
                int iY = (int) Float.parseFloat(astrParams[1]) +
                                Utils.pxToDp(coords[1]);

                SharedPreferences sharedPreferences = Utils.getPreferences();
                String sTheme = sharedPreferences.getString(whichWindow +
                                "SelectedTheme", Utils.getStringSetting(
                                whichWindow + "SelectedTheme"));
                Map<String, Object> mapSettings = Utils.getSettings(
                            sharedPreferences.getString(
                            "Themes_" + sTheme, Utils.getStringSetting(
                            "Themes_" + sTheme)));
                int iBackgroundColor = Utils.parseColour(mapSettings,
                                "BackgroundColour",false);
                int iTextColor = Utils.parseColour(mapSettings,
                                "TextColour", false);
                int iFontSize = sharedPreferences.getInt(
                                whichWindow + "FontSize",
                                Utils.getIntSetting(whichWindow + "FontSize"));
                String sFontFamily = sharedPreferences.getString(
                                whichWindow + "FontName",
                                Utils.getStringSetting(whichWindow + "FontName"));
                int iLinkColor = Utils.parseColour(mapSettings,
                                "LinkColour", false);
                int iY1 = iY + iFontSize;
                String sSILFontPath = "file:///android_asset/fonts/";

                StringBuilder html = new StringBuilder();
                html.append("<html><head><style type=\"text/css\">");
                String sFont = "SBL_grk";

                // Both the Greek and the Hebrew font are declared, so each item's span can switch
                // fonts while the body defaults to SBL_grk.
                html.append("@font-face {font-family: '" + sFont + "'; src: url('" +
                                sSILFontPath + sFont + ".png');}");
                html.append("@font-face {font-family: 'SILEOT'; src: url('" +
                                sSILFontPath + "SILEOT.svg#hebrew') format('svg');}");
                html.append("@font-face {font-family: 'SBL_grk'; src: url('" +
                                sSILFontPath + "SBL_grk.png');}");
                html.append("body {margin: 0; padding: 6px; color: #");
                html.append(String.format("%06x",iTextColor));
                html.append("; background-color: #");
                html.append(String.format("%06x",iBackgroundColor));
                html.append("; font: ");
                html.append(iFontSize);
                html.append("px \"");
                html.append(sFont);
                html.append("\", sans-serif; direction: ltr} " +
                                "span.jump, span.link, " +
                                "a.verseselector {color: #");
                html.append(String.format("%06x",iTextColor));
                html.append("; text-decoration: none; " +
                                "border-bottom: 1px dotted #");
                html.append(String.format("%06x",iLinkColor));
                html.append(";} </style></head><body>");

                String sSpan = "<span>";
                for (int iIndex = 2; iIndex < astrParams.length; iIndex++) {
                	// A footnote's font follows the current book. Greek markers (IsGreek, or
                	// Greek, Graece or Septuagint in the title) are tested before Hebrew ones, and
                	// Hebrew text is laid out right to left.
                	if (astrParams[iIndex].startsWith("footnote=")) {
                		if ("1".equals(currentBook.normalizeName("IsGreek"))
                			|| currentBook.normalizeName("Title").indexOf("Greek") >= 0
                            || currentBook.normalizeName("Title").indexOf("Graece") >= 0
                            || currentBook.normalizeName("Title").indexOf("Septuagint") >= 0) {
                			sSpan = "<span style=\"font-family: SBL_grk\">";
                        } else if (currentBook.normalizeName("IsHebrew").equals("1")
                			|| currentBook.normalizeName("Title")
                                .indexOf("Hebrew") >= 0) {
                			sSpan = "<span style=\"font-family: SILEOT\"" +
                                        " dir=\"rtl\">";
                        } else {
                			sSpan = "<span>";
                        }
                    	
                    	// Parameter is a URI-escaped string
                    	try {
                    		// substring(9) skips the nine characters of "footnote=". If decoding
                    		// fails, sSpan keeps only its opening tag and is still appended.
                    		String sFootnote = URLDecoder.decode(
                                astrParams[iIndex].substring(9), "UTF-8");
                    		sSpan = sSpan + sFootnote.replaceAll("[{]","<i>")
                                    .replaceAll("[}]","</i>") + "" +
                                    	"</span>";
                    	} catch (Exception ex) {
                            // Caught and ignored
                    	}
                	
                    	html.append(sSpan);
                    	html.append("<hr/>");
                	} else if (astrParams[iIndex].startsWith("crossref=")) {
			            // substring(9) skips "crossref=". The parts follow the crossreference
			            // format, but with no "?" drop-down and no fallback for a missing end
			            // verse.
			            String []astrCRParams =
				            astrParams[iIndex].substring(9).split("[:]");
			            String sBook = astrCRParams[0];
			            BaseBook book = MainActivity.mainBook;
			            if ((sBook != null) && (!sBook.equals(""))) {
                            book = BookFactory.getInstance().getBook(sBook);
                        }
                        // A book the factory cannot open shows the no-cross-references text with
                        // the requested id.
                        if (book != null) {
                            int iStart = Integer.parseInt(astrCRParams[4]);
                            int iEnd = Integer.parseInt(astrCRParams[5]);
                            Passage ref = book.getCurrentPassage().copy();
                            ref.setDivision(
                                    Integer.parseInt(astrCRParams[1]));
                            ref.setBook(Integer.parseInt(astrCRParams[2]));
                            ref.setChapter(Integer.parseInt(astrCRParams[3]));
                            ref.setVerse(Integer.parseInt(astrCRParams[4]));
                            String sRef = "<span class=\"jump\" onclick=\"window.location='internal://jump?" +
                                    book.getBookId() + ":" +
                                    ref.getDivision() + ":" +
                                    ref.getBook() + ":" + ref.getChapter() + ":"
                                    + ref.getVerse() + "'\">" + book.formatReference(ref) +
                                    (iEnd == iStart ? "" : "-" + iEnd) +
                                    "</span>";

                            StringBuilder sbVerses = new StringBuilder();
                            for (int iVerse = iStart; iVerse <= iEnd; iVerse++) {
                                ref.setVerse(iVerse);
                                sbVerses.append(iVerse);
                                sbVerses.append(" ");
                                // Each verse gets a span whose font follows the target book, using
                                // the same Greek-then-Hebrew test as footnotes.
                                if ("1".equals(book.normalizeName("IsGreek"))
                                        || book.normalizeName("Title")
                                        .indexOf("Greek") >= 0
                                        || book.normalizeName("Title")
                                        .indexOf("Graece") >= 0
                                        || book.normalizeName("Title")
                                        .indexOf("Septuagint") >= 0) {
                                    sbVerses.append("<span style=\"font-family: " +
                                            "SBL_grk\">");
                                } else if (book.normalizeName("IsHebrew")
                                        .equals("1")
                                        || book.normalizeName("Title").indexOf("Hebrew") >= 0) {
                                    sbVerses.append("<span style=\"font-family: " +
                                            "SILEOT\" dir=\"rtl\">");
                                } else {
                                    sbVerses.append("<span>");
                                }
                                sbVerses.append(book.formatPassageFull(
                                        ref, whichWindow, 0, 0,
                                        false, false, null, false,
                                        true, null));
                                sbVerses.append("</span><br/>");
                            }
                            html.append(sRef + "<p/>" + sbVerses.toString() +
                                    "<hr/>");	                		
		            	} else {
				            html.append(activity.getString(R.string.
				                no_cross_references) + " (" + sBook + ")");
			            }
                	} else if (astrParams[iIndex].startsWith("conlink=")) {
	                	// substring(8) skips "conlink=". Each conlink item resets the concordance
	                	// trail, so after the loop it holds only the last one.
	                	String [] astrConParams
                            = astrParams[iIndex].substring(8).split("[:]");
	                	activity.concordanceTrail.clear();
	                	activity.concordanceTrail.add(astrConParams);
	                	
	                	sFont = "SBL_grk";
	                    if (Integer.parseInt(astrConParams[0]) == 1)
	                    	sFont = "SILEOT";
	                    
	                	BaseBook bb = BookFactory.getInstance().
                            getBook(astrConParams[2]);
	                	// A null book shows the no-cross-references text with the requested id
	                	// instead of an entry.
	                	if (bb != null) {
	                		String sEntry
                               = bb.lookupVerse(
	                            astrConParams[1], Integer.parseInt(
	                            astrConParams[0]));
	                    	html.append("<div style=\"font: ");
	                    	html.append(iFontSize);
	                    	html.append("px '");
	                    	html.append(sFont);
	                    	html.append("', sans-serif;}\">");
	                    	
	                    	html.append("Strong's #: ");
	                    	html.append(astrConParams[1]);
	                    	html.append("<p/>");
	                        html.append(sEntry);
	                        html.append("</div>");
	                        html.append("<hr/>");
	                    } else {
	                    	html.append(activity.getString(R.string.
                                no_cross_references) +
	                    		" (" + astrConParams[2] + ")");
	                    }
                	}
            	}
            	html.append("</body></html>");
	           		
            	// Size is judged from the whole document, style header included: more than 500
            	// characters gives LARGE, more than 100 gives MEDIUM, otherwise SMALL.
            	PopoverSize p = PopoverSize.SMALL;
            	if (html.length() > 500)
            		p = PopoverSize.LARGE;
            	else if (html.length() > 100)
            		p = PopoverSize.MEDIUM;

                activity.showPopover(iX, iY1, iFontSize,
                        html.toString(), p);
			} else if ("copypopcontent".equals(t)) {
				// Copies the open popover's content from its last "<body" onward. The clipboard
				// gets a plain-text version made by Html.fromHtml and the HTML itself, then a
				// confirmation Toast.
				if (activity.popover != null) {
                    String sHTML = activity.popover.getHtml();
                    if (sHTML != null) {
                        // Copy to clipboard
                        ClipboardManager cm
                                = (ClipboardManager) activity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newHtmlText(
                                            "cadrebible",
                                Html.fromHtml(sHTML.substring(
                                    sHTML.lastIndexOf("<body"))).toString(),
                                sHTML.substring(sHTML.lastIndexOf("<body")))
                        );
                        // Confirm the copy
                        activity.handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity,
                                                R.string.text_copied_message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }
			} else if ("booksummary".equals(t) ||
            		"chaptersummary".equals(t)) {
			    // The query is "x&y&division:book[:chapter]". Book summaries give chapter 0, and
			    // both kinds use verse 0, so "1:40" asks for division 1, book 40, chapter 0.
			    int[] coords = new int[2];
			    view.getLocationOnScreen(coords);

                String [] astrParams = u.split("[&]");
                int iX = (int) Float.parseFloat(astrParams[0]) +
                                Utils.pxToDp(coords[0]);
                int iY = (int) Float.parseFloat(astrParams[1]);
                iY = Utils.pxToDp(coords[1]) + iY;

                SharedPreferences sharedPreferences = Utils.getPreferences();
                String sTheme = sharedPreferences.getString(whichWindow +
                                "SelectedTheme", Utils.getStringSetting(
                                whichWindow + "SelectedTheme"));
                Map<String, Object> mapSettings = Utils.getSettings(
                                sharedPreferences.getString("Themes_" + sTheme,
                                Utils.getStringSetting("Themes_" + sTheme)));
                int iBackgroundColor = Utils.parseColour(mapSettings,
                                "BackgroundColour",false);
                int iTextColor = Utils.parseColour(mapSettings,
                                "TextColour", false);
                int iFontSize = sharedPreferences.getInt(whichWindow +
                                "FontSize", Utils.getIntSetting(whichWindow +
                                "FontSize"));
                String sFontFamily = sharedPreferences.getString(
                                whichWindow + "FontName", Utils.getStringSetting(
                                whichWindow + "FontName"));
                int iY1 = iY + iFontSize;

                String []astrParts = astrParams[2].split("[:]");
                Passage ref = currentBook.getCurrentPassage().copy();
                ref.setDivision(Integer.parseInt(astrParts[0]));
                ref.setBook(Integer.parseInt(astrParts[1]));
                ref.setChapter(astrParts.length > 2
                        ? Integer.parseInt(astrParts[2]) : 0);
                ref.setVerse(0);
                // Use the other window's book if this one lacks the summary
                if (!currentBook.isInRange(ref)) {
                    // When the pane's book lacks the summary, the other pane's book is used if it
                    // has it. Otherwise the pane keeps its book and verse 0.
                    if (currentBook.equals(MainActivity.mainBook)) {
                        if (MainActivity.splitBook.isInRange(ref)) {
                            currentBook = MainActivity.splitBook;
                        }
                    } else if (currentBook.equals(MainActivity.splitBook)) {
                        if (MainActivity.mainBook.isInRange(ref)) {
                            currentBook = MainActivity.mainBook;
                        }
                    } else {
                        // Reached only when the current book is neither pane's book. The verse is
                        // then set to 1.
                        ref.setVerse(1);
                    }
                }

                StringBuilder html = new StringBuilder();
                html.append("<html><head><style type=\"text/css\">");
                if (!sFontFamily.startsWith("Droid")) {
                    if (!sFontFamily.equals("")) {
                        html.append("@font-face {font-family: '" +
                                        sFontFamily + "'; src: url('" +
                                        "file:///android_asset/fonts/" +
                                        sFontFamily + ".png');}");
                    } else {
                        sFontFamily = "DejaVuSans";
                        html.append("@font-face {font-family: '" +
                                        "DejaVuSans" + "'; src: url('" +
                                        "file:///android_asset/fonts/" +
                                        "DejaVuSans" +
                                        ".png');}");
                    }
                }
                html.append("body {margin: 0; padding: 6px; color: #");
                html.append(String.format("%06x",iTextColor));
                html.append("; background-color: #");
                html.append(String.format("%06x",iBackgroundColor));
                html.append("; font: ");
                html.append(iFontSize);
                html.append("px \"");
                html.append(sFontFamily);
                html.append("\", sans-serif;}</style></head><body>");
                // The summary is laid out for the tapped view's width and height.
                html.append(currentBook.formatPassageFull(ref, whichWindow,
                        view.getWidth(), view.getHeight(),
                        true, true, null, false, true, null));
               	html.append("</body></html>");

               	activity.showPopover(iX,iY1,iFontSize, html.toString(),
                        PopoverSize.LARGE);
			} else if ("define".equals(t)) {
				// Definition of selected text
				try {
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);

                    String[] astrParams = u.split("[&]");
                    int iX = (int) Float.parseFloat(
                            astrParams[0]) + Utils.pxToDp(coords[0]);
                    int iY = (int) Float.parseFloat(
                            astrParams[1]) + Utils.pxToDp(coords[1]);

                    SharedPreferences sharedPreferences = Utils.getPreferences();
                    String sTheme = sharedPreferences.getString(whichWindow +
                            "SelectedTheme", Utils.getStringSetting(
                            whichWindow + "SelectedTheme"));
                    Map<String, Object> mapSettings = Utils.getSettings(
                            sharedPreferences.getString("Themes_" + sTheme,
                                    Utils.getStringSetting("Themes_" + sTheme)));
                    int iBackgroundColor = Utils.parseColour(mapSettings,
                            "BackgroundColour", false);
                    int iTextColor = Utils.parseColour(mapSettings,
                            "TextColour", false);
                    int iFontSize = sharedPreferences.getInt(whichWindow +
                            "FontSize", Utils.getIntSetting(whichWindow +
                            "FontSize"));
                    String sFontFamily = sharedPreferences.getString(
                            whichWindow + "FontName", Utils.getStringSetting(
                            whichWindow + "FontName"));
                    int iLinkColor = Utils.parseColour(mapSettings,
                            "LinkColour", false);
                    int iY1 = iY + iFontSize;

                    StringBuilder html = new StringBuilder();
                    html.append("<html><head><style type=\"text/css\">");
                    if (!sFontFamily.startsWith("Droid")) {
                        if (!sFontFamily.equals("")) {
                            html.append("@font-face {font-family: '" +
                                    sFontFamily + "'; src: url('" +
                                    "file:///android_asset/fonts/" +
                                    sFontFamily + ".png');}");
                        } else {
                            sFontFamily = "DejaVuSans";
                            html.append("@font-face {font-family: '" +
                                    "DejaVuSans" + "'; src: url('" +
                                    "file:///android_asset/fonts/" +
                                    "DejaVuSans" +
                                    ".png');}");
                        }
                    }
                    html.append("body {margin: 0; padding: 6px; color: #");
                    html.append(String.format("%06x", iTextColor));
                    html.append("; background-color: #");
                    html.append(String.format("%06x", iBackgroundColor));
                    html.append("; font: ");
                    html.append(iFontSize);
                    html.append("px \"");
                    html.append(sFontFamily);
                    html.append("\", sans-serif;} span.jump, span.link, " +
                            "a.verseselector {color: #");
                    html.append(String.format("%06x", iTextColor));
                    html.append("; text-decoration: none; " +
                            "border-bottom: 1px dotted #");
                    html.append(String.format("%06x", iLinkColor));
                    html.append(";} </style></head><body>");

                    boolean bFound = false;
                    String sName = astrParams[2];
                    // Every book the catalogue lists for dictionaries is searched, and matches
                    // from all of them go into one popover.
                    Book [] aBooks = BookCatalogue.getInstance().
                            getBooksFor("Dictionary");
                    for (Book book : aBooks) {
                        SqliteBibleDatabase sbb =
                                (SqliteBibleDatabase)BookFactory.getInstance().
                                getBookOfType(book.getId(), book.getKind());
                        // A book is searched only when its IsDictionary value is "1".
                        if (sbb != null && "1".equals(sbb.normalizeName("IsDictionary"))) {
                            DictionaryReference [] apr = sbb.findVersesByName(sName);
                            // Retry with common word endings removed if no matches found
                            if ((apr == null) || (apr.length <= 0)) {
                                if (sName.endsWith("s")) {
                                    apr = sbb.findVersesByName(
                                            sName.substring(0, sName.length() - 1));
                                }
                            }
                            if ((apr == null) || (apr.length <= 0)) {
                                if (sName.endsWith("ing")) {
                                    apr = sbb.findVersesByName(
                                            sName.substring(0, sName.length() - 3));
                                }
                            }
                            if ((apr == null) || (apr.length <= 0)) {
                                if (sName.endsWith("eth")) {
                                    apr = sbb.findVersesByName(
                                            sName.substring(0, sName.length() - 3));
                                    if ((apr == null) || (apr.length <= 0)) {
                                        apr = sbb.findVersesByName(
                                                sName.substring(0, sName.length() - 2));
                                    }
                                }
                            }
                            if ((apr == null) || (apr.length <= 0)) {
                                if (sName.endsWith("est")) {
                                    apr = sbb.findVersesByName(
                                            sName.substring(0, sName.length() - 3));
                                    if ((apr == null) || (apr.length <= 0)) {
                                        apr = sbb.findVersesByName(
                                                sName.substring(0, sName.length() - 2));
                                    }
                                }
                            }
                            if ((apr != null) && (apr.length > 0)) {
                                for (DictionaryReference ref : apr) {
                                    StringBuilder sbTitle = new StringBuilder();
                                    // Each match is titled by a jump link back to the entry in
                                    // that dictionary, labelled with the dictionary's title.
                                    sbTitle.append("<span class=\"jump\" " +
                                            "onclick=\"window.location='internal://jump?");
                                    sbTitle.append(book.getId());
                                    sbTitle.append(":");
                                    sbTitle.append(Integer.toString(ref.getDivision()));
                                    sbTitle.append(":");
                                    sbTitle.append(Integer.toString(ref.getBook()));
                                    sbTitle.append(":");
                                    sbTitle.append(Integer.toString(ref.getChapter()));
                                    sbTitle.append(":");
                                    sbTitle.append(Integer.toString(ref.getVerse()));
                                    sbTitle.append("'\">");
                                    sbTitle.append(book.getTitle());
                                    sbTitle.append("</span>");
                                    // Entries are always formatted with the "Main" window's
                                    // settings, whichever pane was tapped.
                                    String sEntry = sbb.formatPassageFull(ref,
                                            "Main", 0, 0,
                                            true, true, null, false,
                                            true, null);
                                    html.append(sbTitle.toString());
                                    html.append("<p/>");
                                    html.append(sEntry);
                                    html.append("<hr/>");
                                }
                                // bFound turns true if any dictionary yields a match. Otherwise
                                // the popover shows only the no-definition text.
                                bFound = true;
                            }
                        }
                    }

                    if (!bFound) {
                        html.append(activity.getString(R.string.no_definition));
                    }
                    html.append("</body></html>");
                    activity.showPopover(iX, iY1, iFontSize,
                            html.toString(), PopoverSize.MEDIUM);
                } catch (Exception e) {
                    activity.handler.post(new Runnable() {
					    @Override
                        public void run() {
						    Toast.makeText(activity, R.string.no_definition,
                                    Toast.LENGTH_SHORT).show();
					    }
				    });
				}
			} else if ("pageback".equals(t)) {
                // The pane's current passage is stepped back, set as current, saved, added to
                // history and redrawn.
                Passage lastRef;
                if ("Main".equals(whichWindow)) {
                    lastRef = MainActivity.mainBook.getCurrentPassage();
                } else {
                    lastRef = MainActivity.splitBook.getCurrentPassage();
                }
                // Navigate
                boolean bHandled;
                // In a parallel book the step is delegated to previousVerse. For other books the
                // code goes on only when retreat() returns true.
                if (("Main".equals(whichWindow))
                    && (MainActivity.mainBook instanceof ParallelBook)) {
                    ((ParallelBook)MainActivity.mainBook)
                        .previousVerse(lastRef);
                    bHandled = true;
                } else if (("Split".equals(whichWindow))
                    && (MainActivity.splitBook instanceof ParallelBook)) {
                    ((ParallelBook)MainActivity.splitBook)
                        .previousVerse(lastRef);
                    bHandled = true;
                } else {
                    // For ordinary books, nothing happens unless retreat reports that it moved.
                    bHandled = lastRef.retreat();
                }
                if (bHandled) {
                    ProgressBar pb = (ProgressBar)activity.findViewById("Main"
                            .equals(whichWindow) ? R.id.pbMain : R.id.pbSplit);
                    // The pane's progress bar is shown before the redraw starts.
                    pb.setVisibility(View.VISIBLE);
                    if ("Main".equals(whichWindow)) {
                        MainActivity.mainBook.setCurrentPassage(lastRef);
                        // Reading-plan panes record progress for the new division and book on each
                        // page step.
                        if (MainActivity.mainBook instanceof ReadingPlanModule) {
                            ((ReadingPlanModule) MainActivity.mainBook).markProgressRead(
                                    lastRef.getDivision(), lastRef.getBook(), 1);
                        }
                        // A pending passage is replaced only if one already exists. Both names
                        // then refer to the same object, so the verse decrement also applies to
                        // lastRef before it is saved and displayed.
                        if (activity.pendingPassage != null) {
                            activity.pendingPassage = lastRef;
                            activity.pendingPassage.setVerse(activity.pendingPassage.getVerse()-1);
                        }
                        SharedPreferences sharedPreferences
                                = Utils.getPreferences();
                        SharedPreferences.Editor editor
                                = sharedPreferences.edit();
                        // The new position is saved as the pane's last reference and committed
                        // after the history entry is added.
                        editor.putString("MainLastReference",
                                           Utils.mapToString(lastRef.toMap()));
                        // Add the new ref to history
                        ReferenceHistoryItem rhi = new
                                   ReferenceHistoryItem(lastRef);
                        activity.addReferenceToHistory("Main", rhi);
                        editor.commit();
                        // Redisplay the window
                        TextView pageScrollView
                                = (TextView) activity.findViewById(R.id.svMain);
                        // The redraw passes the pane's current selection, which onPageFinished
                        // replays once the page has loaded.
                        activity.displayPassage(MainActivity.mainWebView,
                                    "Main", MainActivity.mainBook, lastRef,
                                    pageScrollView, MainActivity.mainSelectedVerses.
                                    toArray(new Passage[0]));
                    } else {
                        MainActivity.splitBook.setCurrentPassage(lastRef);
                        if (MainActivity.splitBook instanceof ReadingPlanModule) {
                            ((ReadingPlanModule) MainActivity.splitBook).markProgressRead(
                                    lastRef.getDivision(), lastRef.getBook(), 1);
                        }
                        SharedPreferences sharedPreferences
                                = Utils.getPreferences();
                        SharedPreferences.Editor editor
                                = sharedPreferences.edit();
                        editor.putString("SplitLastReference",
                                Utils.mapToString(lastRef.toMap()));
                        // Add the new ref to history
                        ReferenceHistoryItem rhi = new
                                   ReferenceHistoryItem(lastRef);
                        activity.addReferenceToHistory("Split", rhi);
                        editor.commit();
                        // Redisplay the window
                        TextView pageScrollView = (TextView) activity
                                .findViewById(R.id.svSplit);
                        activity.displayPassage(MainActivity.splitWebView,
                                    "Split", MainActivity.splitBook, lastRef,
                                    pageScrollView, MainActivity.splitSelectedVerses.
                                    toArray(new Passage[0]));
                    }
                }
			} else if ("pageforward".equals(t)) {
                // Mirror of pageback. Here advance or nextVerse moves the passage forward.
                Passage lastRef;
                if ("Main".equals(whichWindow)) {
                    lastRef = MainActivity.mainBook.getCurrentPassage();
                } else {
                    lastRef = MainActivity.splitBook.getCurrentPassage();
                }
                // Navigate
                boolean bHandled;
                // Page forward mirrors page back. Parallel books use nextVerse, and other books go
                // on only when advance() returns true.
                if (("Main".equals(whichWindow))
                    && (MainActivity.mainBook instanceof ParallelBook)) {
                    ((ParallelBook)MainActivity.mainBook)
                        .nextVerse(lastRef);
                    bHandled = true;
                } else if (("Split".equals(whichWindow))
                    && (MainActivity.splitBook instanceof ParallelBook)) {
                    ((ParallelBook)MainActivity.splitBook)
                        .nextVerse(lastRef);
                    bHandled = true;
                } else {
                    bHandled = lastRef.advance();
                }
                if (bHandled) {
                    ProgressBar pb = (ProgressBar)activity.findViewById("Main".equals(
                            whichWindow) ? R.id.pbMain : R.id.pbSplit);
                    pb.setVisibility(View.VISIBLE);
                    if ("Main".equals(whichWindow)) {
                        MainActivity.mainBook.setCurrentPassage(lastRef);
                        // Stepping forward also marks devotional readings as visited. This casts
                        // the passage to DevotionalReference, so a devotional book must supply
                        // that type from getCurrentPassage.
                        if (MainActivity.mainBook instanceof ReadingPlanModule) {
                            ((ReadingPlanModule) MainActivity.mainBook).markProgressRead(
                                    lastRef.getDivision(), lastRef.getBook(), 1);
                        } else if (MainActivity.mainBook instanceof DevotionalDatabase) {
                            ((DevotionalDatabase)MainActivity.mainBook).markReadingVisited(
                                    ((DevotionalReference)lastRef).getReading(),
                                    lastRef.getChapter(),
                                    lastRef.getBook(),
                                    lastRef.getDivision());
                        }
                        if (activity.pendingPassage != null) {
                            activity.pendingPassage = lastRef;
                            activity.pendingPassage.setVerse(activity.pendingPassage.getVerse()-1);
                        }
                        SharedPreferences sharedPreferences
                                = Utils.getPreferences();
                        SharedPreferences.Editor editor
                                = sharedPreferences.edit();
                        editor.putString("MainLastReference",
                                           Utils.mapToString(lastRef.toMap()));
                        // Add the new ref to history
                        ReferenceHistoryItem rhi = new
                                    ReferenceHistoryItem(lastRef);
                        activity.addReferenceToHistory("Main", rhi);
                        editor.commit();
                        // Redisplay the window
                        TextView pageScrollView
                                = (TextView) activity.findViewById(R.id.svMain);
                        activity.displayPassage(MainActivity.mainWebView,
                                    "Main", MainActivity.mainBook,
                                    lastRef, pageScrollView, MainActivity.mainSelectedVerses.
                                    toArray(new Passage[0]));
                    } else {
                        MainActivity.splitBook.setCurrentPassage(lastRef);
                        if (MainActivity.splitBook instanceof ReadingPlanModule) {
                            ((ReadingPlanModule) MainActivity.splitBook).markProgressRead(
                                    lastRef.getDivision(), lastRef.getBook(), 1);
                        } else if (MainActivity.splitBook instanceof DevotionalDatabase) {
                            ((DevotionalDatabase)MainActivity.splitBook).markReadingVisited(
                                    ((DevotionalReference)lastRef).getReading(),
                                    lastRef.getChapter(),
                                    lastRef.getBook(),
                                    lastRef.getDivision());
                        }
                        SharedPreferences sharedPreferences
                                = Utils.getPreferences();
                        SharedPreferences.Editor editor
                                = sharedPreferences.edit();
                        editor.putString("SplitLastReference",
                                Utils.mapToString(lastRef.toMap()));
                        // Add the new ref to history
                        ReferenceHistoryItem rhi = new
                                ReferenceHistoryItem(lastRef);
                        activity.addReferenceToHistory("Split", rhi);
                        editor.commit();
                        // Redisplay the window
                        TextView pageScrollView = (TextView) activity
                                .findViewById(R.id.svSplit);
                        activity.displayPassage(MainActivity.splitWebView,
                                    "Split", MainActivity.splitBook,
                                    lastRef, pageScrollView,
                                    MainActivity.splitSelectedVerses.toArray(new Passage[0]));
                    }
                }
           } else if ("jump".equals(t)) {
                 // Check for a specific target window
                 int[] coords = new int[2];
                 // The query is "bookId:division:book:chapter:verse[:window]". A sixth part of
                 // "Main" or "Split" forces the target pane, for example "abc:1:40:5:3:Split".
                 view.getLocationOnScreen(coords);

                 String[] astrParams = u.split("[:]");
                 String sWindow = null;
                 if (astrParams.length >= 6)
                     sWindow = astrParams[5];
                 // Get an instance of the requested book
                 BaseBook book = null;
                 // The main pane is chosen when the id is already open there or "Main" is
                 // requested. A matching main-pane id wins even if "Split" was requested. A
                 // requested pane showing another book has that book closed and replaced.
                 if (astrParams[0].equals(MainActivity.mainBook.getBookId()) ||
                     ((sWindow != null) && (sWindow.equals("Main")))) {
                     if (astrParams[0].equals(MainActivity.mainBook.getBookId())) {
                         book = MainActivity.mainBook;
                     } else {
                         MainActivity.mainBook.close();
                         book = BookFactory.getInstance().getBook(astrParams[0]);
                         MainActivity.mainBook = book;
                     }
                 } else if (astrParams[0].equals(
                         MainActivity.splitBook.getBookId()) ||
                     ((sWindow != null)
                         && (sWindow.equals("Split")))) {
                     if (astrParams[0].equals(MainActivity.splitBook.getBookId())) {
                         book = MainActivity.splitBook;
                     } else {
                         MainActivity.splitBook.close();
                         book = BookFactory.getInstance().getBook(astrParams[0]);
                         MainActivity.splitBook = book;
                     }
                 } else {
                     // Could be in a Parallel book
                     if (MainActivity.mainBook.getBookId().equals(
                             "_parallel_")) {
                         book = MainActivity.mainBook;
                     } else if (MainActivity.splitBook.getBookId().equals(
                             "_parallel_")) {
                         book = MainActivity.splitBook;
                     } else {
                         book = BookFactory.getInstance().getBook(
                        	 astrParams[0]);
                     }
                 }
                 if (book != null) {
                     Passage ref;
                     // In a parallel book, the location is resolved through the named book and
                     // then tagged with the "_parallel_" id so the parallel pane can show it.
                     if (book.getBookId().equals("_parallel_")) {
                         BaseBook bk = BookFactory.getInstance()
                             .getBook(astrParams[0]);
                         ref = bk.getCurrentPassage();
                         ref.setDivision(
                                 Integer.parseInt(astrParams[1]));
                         ref.setBook(Integer.parseInt(astrParams[2]));
                         ref.setChapter(Integer.parseInt(astrParams[3]));
                         ref.setVerse(Integer.parseInt(astrParams[4]));
                         ref = bk.resolvePassage(ref);
                         ref.setBookId("_parallel_");
                     } else {
                         ref = book.getCurrentPassage();
                         ref.setDivision(Integer.parseInt(astrParams[1]));
                         ref.setBook(Integer.parseInt(astrParams[2]));
                         ref.setChapter(Integer.parseInt(astrParams[3]));
                         ref.setVerse(Integer.parseInt(astrParams[4]));
                     }

                     // Any open popover is closed before navigating, since jump links come from
                     // popovers.
                     if (activity.popover != null) {
                         activity.popover.closePopup();
                     }

                     ReferenceHistoryItem rhi = new
                                         ReferenceHistoryItem(ref);

                     TextView targetScrollView;

                     SharedPreferences sharedPreferences
                                = Utils.getPreferences();
                     SharedPreferences.Editor editor
                                = sharedPreferences.edit();

                     // The split pane receives the jump unless the id is main's, the book is
                     // main's, or "Main" was requested. This also catches the case where the main
                     // book was replaced just above.
                     if (!(
                             (astrParams[0].equals(MainActivity.mainBook.
                                 getBookId())) ||
                             (book.equals(MainActivity.mainBook)) ||
                             ((sWindow != null) &&
                                 (sWindow.equals("Main")))
                     )) {
                         // The book becomes the split pane's book, possibly the same instance it
                         // already had.
                         MainActivity.splitBook = book;
                         MainActivity.splitBook.setCurrentPassage(ref);
                         targetScrollView = (TextView) activity.findViewById(
                                                    R.id.svSplit);
                         activity.addReferenceToHistory("Split", rhi);
                         editor.putString("SplitLastReference",
                                Utils.mapToString(ref.toMap()));
                         activity.displayPassage(MainActivity.splitWebView,
                                        "Split", book, ref,
                                        targetScrollView, MainActivity.splitSelectedVerses.
                                        toArray(new Passage[0]));
                     } else {
                         MainActivity.mainBook = book;
                         MainActivity.mainBook.setCurrentPassage(ref);
                         targetScrollView = (TextView) activity.findViewById(
                                                    R.id.svMain);
                         activity.addReferenceToHistory("Main", rhi);
                         editor.putString("MainLastReference",
                                Utils.mapToString(ref.toMap()));
                         activity.displayPassage(MainActivity.mainWebView,
                                        "Main", book, ref,
                                        targetScrollView, MainActivity.mainSelectedVerses.
                                        toArray(new Passage[0]));
                     }
                     // One commit covers whichever pane was updated.
                     editor.commit();
                 }
			} else if ("concrosslink".equals(t) ||
                    "conbreadcrumblink".equals(t)) {
                // Concordance cross-links and breadcrumbs redraw the tapped view itself with
                // loadDataWithBaseURL, rather than opening a new popover. The query is
                // "kind:number:bookId", with a trail index added for breadcrumbs.
                SharedPreferences sharedPreferences = Utils.getPreferences();
                String sTheme = sharedPreferences.getString(whichWindow +
                                "SelectedTheme", Utils.getStringSetting(
                                whichWindow + "SelectedTheme"));
                Map<String, Object> mapSettings = Utils.getSettings(
                                sharedPreferences.getString(
                                "Themes_" + sTheme,
                                Utils.getStringSetting("Themes_" + sTheme)));
                int iBackgroundColor = Utils.parseColour(mapSettings,
                        "BackgroundColour",false);
                int iTextColor = Utils.parseColour(mapSettings,
                                "TextColour", false);
                int iLinkColor = Utils.parseColour(mapSettings,
                                "LinkColour", false);
                int iFontSize = sharedPreferences.getInt(whichWindow
                                + "FontSize", Utils.getIntSetting(whichWindow
                                + "FontSize"));

                String[] astrConParams = u.split("[:]");
                // A breadcrumb keeps the trail up to its index. With four entries and index 1,
                // entries 3 and 2 are removed and 0 and 1 remain. A cross-link appends a new entry
                // instead.
                if ("conbreadcrumblink".equals(t)) {
                    // Drop the breadcrumbs after the clicked one
                    for (
                        int iIndex = activity.concordanceTrail.size() - 1;
                        iIndex > Integer.parseInt(astrConParams[3]);
                        iIndex--) {
                        activity.concordanceTrail.remove(iIndex);
                    }
                } else {
                    activity.concordanceTrail.add(astrConParams);
                }

                String sFont = "SBL_grk";
                if (Integer.parseInt(astrConParams[0]) == 1)
                    sFont = "SILEOT";

                StringBuilder sb = new StringBuilder();
                StringBuilder sbc = new StringBuilder();
                // Compile the breadcrumbs of links to previous results
                for (int iIndex = 0; iIndex < activity.concordanceTrail.size(); iIndex++) {
                    String [] sValue = activity.concordanceTrail.get(iIndex);
                    sbc.append("<span class=\"link\" onclick=\"window.location='internal://conbreadcrumblink?");
                    sbc.append(sValue[0]);
                    sbc.append(":");
                    sbc.append(sValue[1]);
                    sbc.append(":");
                    sbc.append(astrConParams[2]);
                    sbc.append(":");
                    sbc.append(iIndex);
                    sbc.append("'\">");
                    sbc.append(sValue[1]);
                    sbc.append("</span>;");
                }

                sb.append("<html><head><style type=\"text/css\">");

                if (Integer.parseInt(astrConParams[0]) == 1)
                    sb.append("@font-face {font-family: '" + sFont + "'; src: url('" + "file:///android_asset/fonts/" +
                                    sFont + ".svg#hebrew') format('svg');}");
                else
                    sb.append("@font-face {font-family: '" + sFont + "'; src: url('" + "file:///android_asset/fonts/" +
                                    sFont + ".png');}");

                sb.append("body {margin: 0; padding: 6px; color: #");
                sb.append(String.format("%06x",iTextColor));
                sb.append("; background-color: #");
                sb.append(String.format("%06x",iBackgroundColor));
                sb.append("; font: ");
                sb.append(iFontSize);
                sb.append("px \"");
                sb.append(sFont);
                sb.append("\", sans-serif; direction: ltr} span.link, " +
                                "a.verseselector {color: #");
                sb.append(String.format("%06x",iTextColor));
                sb.append("; text-decoration: none; border-bottom: 1px dotted #");
                sb.append(String.format("%06x",iLinkColor));
                sb.append(";}</style></head><body>");
                sb.append(sbc);
                sb.append("<p/>");

                BaseBook bb = BookFactory.getInstance().
                                    getBook(astrConParams[2]);
                sb.append(bb.lookupVerse(astrConParams[1], Integer.parseInt(astrConParams[0])));
                sb.append("</body></html>");

                // Relative resources in the page resolve against the app's images asset folder.
                view.loadDataWithBaseURL("file:///android_asset/images/",
                            sb.toString(),"text/html","UTF-8", null);
			} else if ("crossreferenceupdate".equals(t)) {
                // The query is "division:book:chapter:start:end&bookId", as built by the
                // cross-reference drop-down. The chosen id is saved as CrossRefBook, so the next
                // "?" cross reference defaults to it.
                SharedPreferences sharedPreferences = Utils.getPreferences();
                String sTheme = sharedPreferences.getString(whichWindow +
                                "SelectedTheme", Utils.getStringSetting(
                                whichWindow + "SelectedTheme"));
                Map<String,Object> mapSettings = Utils.getSettings(
                                sharedPreferences.getString("Themes_" + sTheme,
                                Utils.getStringSetting("Themes_" + sTheme)));
                int iBackgroundColor = Utils.parseColour(mapSettings,
                                "BackgroundColour", false);
                int iTextColor = Utils.parseColour(mapSettings,
                                "TextColour", false);
                int iLinkColor = Utils.parseColour(mapSettings,
                                "LinkColour", false);
                int iFontSize = sharedPreferences.getInt(whichWindow
                                + "FontSize", Utils.getIntSetting(whichWindow
                                + "FontSize"));
                String sFontFamily = sharedPreferences.getString(whichWindow
                                + "FontName", Utils.getStringSetting(whichWindow
                                + "FontName"));
                int iLinkMode = sharedPreferences.getInt(
                                                whichWindow + "LinkMode",
                                                Utils.getIntSetting(
                                                whichWindow + "LinkMode"));
                String []astrParams = u.split("[&]");

                StringBuilder html = new StringBuilder();
                html.append("<html><head><style type=\"text/css\">");
                if (!sFontFamily.startsWith("Droid")) {
                    if (!sFontFamily.equals("")) {
                        html.append("@font-face {font-family: '" +
                                        sFontFamily + "'; src: url('" +
                                        "file:///android_asset/fonts/" +
                                        sFontFamily + ".png');}");
                    } else {
                        sFontFamily = "DejaVuSans";
                        html.append("@font-face {font-family: '" +
                                        "DejaVuSans" + "'; src: url('" +
                                        "file:///android_asset/fonts/" +
                                        "DejaVuSans" + ".png');}");
                    }
                }
                html.append("body {margin: 0; padding: 6px; color: #");
                html.append(String.format("%06x",iTextColor));
                html.append("; background-color: #");
                html.append(String.format("%06x",iBackgroundColor));
                html.append("; font: ");
                html.append(iFontSize);
                html.append("px \"");
                html.append(sFontFamily);
                html.append("\", sans-serif;} span.jump {text-decoration: none; border-bottom: 1px dotted #");
                html.append(String.format("%06x",iLinkColor));
                html.append(";} ");
	            if (iLinkMode == 1) {
                    html.append(" span.link {text-decoration: none; border-bottom: 1px dotted #");
                    html.append(String.format("%06x",iLinkColor));
                    html.append(";}");
	            } else {
                    html.append(" span.link {color: #");
                    html.append(String.format("%06x",iLinkColor));
                    html.append("; vertical-align: super; font-size: 75%}");
	            }
                html.append("");
                html.append("</style></head><body>");

                // Unlike the crossreference branch, the end verse here is required and is not
                // clamped.
                String []astrCRParams = astrParams[0].split("[:]");
                BaseBook book =
                        BookFactory.getInstance().getBook(astrParams[1]);
                // Save for later calls
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("CrossRefBook", astrParams[1]);
                editor.commit();

                Book [] abi = BookCatalogue.getInstance().
                        getInstalledBooks("Bible", true);
                Book [] abi2 = BookCatalogue.getInstance().
                        getInstalledBooks("Hebrew/Greek/Latin", true);
                List<Book> alBooks
                        = new ArrayList<>(Arrays.asList(abi));
                alBooks.addAll(Arrays.asList(abi2));
                Collections.sort(alBooks, new TitleComparator(activity));
                html.append("Translation: <select onchange=\"window" +
                        ".location='internal://crossreferenceupdate?");
                html.append(astrCRParams[0]);
                html.append(":");
                html.append(astrCRParams[1]);
                html.append(":");
                html.append(astrCRParams[2]);
                html.append(":");
                html.append(astrCRParams[3]);
                html.append(":");
                html.append(astrCRParams[4]);
                html.append("&' + this.value\">");
                for (Book book1 : alBooks) {
                    html.append("<option value=\"");
                    html.append(book1.getId());
                    html.append("\"");
                    html.append((book != null) && (book.getBookId()
                        .equals(book1.getId()))
                            ? " selected=\"selected\""
                            : "");
                    html.append(">");
                    html.append(book1.getShortTitle());
                    html.append("</option>");
                }
                html.append("</select><p/>");

                int iStart = Integer.parseInt(astrCRParams[3]);
                int iEnd = Integer.parseInt(astrCRParams[4]);
                Passage ref = book.getCurrentPassage().copy();
                ref.setDivision(Integer.parseInt(astrCRParams[0]));
                ref.setBook(Integer.parseInt(astrCRParams[1]));
                ref.setChapter(Integer.parseInt(astrCRParams[2]));
                ref.setVerse(Integer.parseInt(astrCRParams[3]));
                // The link and the verses use the reference mapped into the chosen book by
                // getLastPassage. The verse loop then steps that mapped reference from start to
                // end.
                Passage refCRLast = book.getLastPassage(ref);
                String sRef = "<span class=\"jump\" onclick=\"window.location='internal://jump?" +
                                book.getBookId() + ":" +
                                refCRLast.getDivision() + ":" +
                                refCRLast.getBook() + ":" +
                                refCRLast.getChapter() + ":" +
                                refCRLast.getVerse() + "'\">" +
                                book.formatReference(refCRLast) +
                                (iEnd == iStart ? "" : "-" + iEnd) +
                                "</span>";

                StringBuilder sbVerses = new StringBuilder();

                for (int iVerse = iStart; iVerse <= iEnd; iVerse++) {
                    refCRLast.setVerse(iVerse);
                    sbVerses.append(iVerse);
                    sbVerses.append(" ");
                    sbVerses.append(book.formatPassageFull(refCRLast,
                            whichWindow, 0, 0,
                            false, false,
                            null, false, true, null));
                    sbVerses.append("<br/>");
                }
                html.append(sRef + "<p/>" + sbVerses.toString() + "<hr/>");
                html.append("</body></html>");

                // The drop-down rebuilds the popover in the same view, so the selection can be
                // changed repeatedly.
                view.loadDataWithBaseURL("file:///android_asset/images/",
                                html.toString(),"text/html","UTF-8", null);
			} else if ("studynotejump".equals(t)) {
                // Nothing to do
			} else if ("imageview".equals(t)) {
				// Both panes' passages are stored on the activity before the image viewer opens.
				// The raw, still-encoded query is passed as the "Image" extra.
				activity.savedMainPassage = MainActivity.mainBook.getCurrentPassage();
				activity.savedSplitPassage = MainActivity.splitBook.getCurrentPassage();

				Intent intent = new Intent("com.obtevio.cadrebible" +
                        ".IMAGEVIEW");
		        intent.putExtra("Image", u);
		        activity.startActivity(intent);
			} else if ("reinstall".equals(t)) {
                // Only the two panes can reinstall their book, and a tap from any other view does
                // nothing.
                final String sID;
			    if (view.equals(MainActivity.mainWebView)) {
                    sID = MainActivity.mainBook.getBookId();
                } else if (view.equals(MainActivity.splitWebView)) {
                    sID = MainActivity.splitBook.getBookId();
                } else {
                    sID = null;
                }
                if (sID != null) {
                    // The pane's book is closed before the catalogue deletes it.
                    if (view.equals(MainActivity.mainWebView)) {
                        MainActivity.mainBook.close();
                    } else if (view.equals(MainActivity.splitWebView)) {
                        MainActivity.splitBook.close();
                    }
                    // Delete the book and reinstall
                    BookCatalogue.getInstance().addListener(sID,
                            new BookCatalogueListener() {

                        @Override
                        public void onProgress(boolean bRunInBackground) {
                        }

                        @Override
                        public void onComplete(String sLocale) {
                            Book book =
                                BookCatalogue.getInstance().getBook(sID);
                            // On completion, the Toast says whether the catalogue now knows the
                            // book.
                            final int iMessage = (book != null)
                                    ? R.string.item_installed
                                    : R.string.item_not_found;
                            activity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity,
                                            activity.getString(iMessage),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    // Its download listener queues the removed book again and reloads the window.
                    BookCatalogue.getInstance().addListener(sID, new DownloadListener(this, sID));
                    BookCatalogue.getInstance().deleteBook(sID);

                    // The reinstall notice is posted straight away, before the catalogue reports
                    // progress.
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.reinstalling_item,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
			} else if ("help".equals(t) || "notagain".equals(t)
                    || "ShowAnnouncements".equals(t)
                    || "seenannouncement".equals(t)
                    || "LastAnnouncement".equals(t)
                    || "purchase".equals(t)) {
				// Nothing to do
			}
		} else {
			// Other schemes, and URLs that did not parse, get the WebViewClient default.
			bResult = super.shouldOverrideUrlLoading(view, url);
		}
		
		return bResult;
    }
}
