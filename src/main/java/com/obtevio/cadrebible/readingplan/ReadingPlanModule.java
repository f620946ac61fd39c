/*
 * Presents a reading plan stored in its own SQLite database as a book, with days as divisions and
 * each day's readings as one-chapter books. Plan settings come from the Definition table through
 * normalizeName, which can fall back to the Bible book named by the File property. That Bible book
 * also supplies search results, heading names and verse text. formatPassageFull builds an HTML
 * page with CSS and scripts for a web view, then asks the Bible book to render, verse by verse,
 * each portion the Plan table lists for the day and reading. markProgressRead writes reading
 * progress to the Progress table and refreshes an optional listener, and getLastReadDay and
 * getProgressMap read it back.
 */
package com.obtevio.cadrebible.readingplan;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtevio.cadrebible.bible.sqlite.SqliteBibleDatabase;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.book.Refreshable;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Book backed by a reading plan database, where a passage's division is the day
 * and its book is the reading of that day.
 */
public class ReadingPlanModule extends BaseBook {
	
	/**
	 * Set by setListener and cleared by clearListener. markProgressRead calls refresh on it after
	 * each write and skips the call while it is null.
	 */
	private Refreshable listener = null;

	public ReadingPlanModule(String planId) throws InstantiationException {
		super(planId, Book.forReadingPlan(planId));
		// The reference starts with the kind "Reading Plan" and the plan id. When the Definition
		// table holds a non-empty start date, the reference is moved by setDateFromStart, given
		// today and that date; otherwise it is stored as built.
		ReadingPlanReference vPassage = new ReadingPlanReference("Reading Plan", planId);
		String vPlanStart;
		// normalizeName queries getDatabase(), so this lookup needs the database to be usable once
		// super(...) has returned. A ReadingPlan property is never looked up in the Bible book, so
		// a missing start date stays null here.
		vPlanStart = normalizeName("ReadingPlanStartDate");
		if ((vPlanStart != null) && !("".equals(vPlanStart))) {
			DateFormat vFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
			Date vStartDate;
			try {
				vStartDate = vFormat.parse(vPlanStart);
			} catch (Exception e) {
				// A stored value that does not parse as yyyy/MM/dd falls back to today, so the
				// plan then counts from the current day.
				vStartDate = new Date();
			}
			vPassage.setDateFromStart(new Date(),  vStartDate);
		}
		setCurrentPassage(vPassage);
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#verseCount(int, int, int)
	 */
	@Override
	public int verseCount(int aDivision, int aBook, int aChapter) {
		// Plan days carry no verse counts, so every position reports zero.
		return 0;
	}

	/**
	 * With aForget true, the result is the highest day that has any Progress row. With aForget
	 * false, only days whose row count equals the number of readings qualify. Each Progress row
	 * counts once, so a reading stored as several portions adds several rows to its day.
	 */
	public int getLastReadDay(boolean aForget) {
	
		// Kept when the query yields no row.
		int vReturn = 1;
	
		String vQuery;
		
		if (aForget) {
			vQuery = "SELECT MAX(Day) FROM Progress";
		} else {
			int vReadings = getReadings().length;
			// Example: with two readings and rows (day 1, reading 1), (day 1, reading 2) and (day
			// 2, reading 1), only day 1 has two rows, so 1 is returned.
			vQuery = "SELECT MAX(Day) FROM Progress GROUP BY Day HAVING COUNT(*) = " + vReadings;
		}
		Cursor vCursor = getDatabase().rawQuery(vQuery, null);
		if (vCursor != null) {
			// With GROUP BY there can be one row per qualifying day, and the loop keeps the value
			// from the last row the cursor returns.
			while(vCursor.moveToNext()) {
				vReturn = vCursor.getInt(0);
			}
			vCursor.close();	
		}
		
		return vReturn;
		
	}



	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#search(java.lang.String, int, int)
	 */
	@Override
	public QueryResult search(String aSearchTerm, int aOffset, int aMaxResults) {
		// The File property names the Bible book the plan reads from, so searching the plan
		// searches that book. The result is null when the catalogue has no such book or the
		// factory yields none.
		String vFileName = normalizeName("File");
		Book vBook = BookCatalogue.getInstance().getBook(vFileName);
		QueryResult vReturn = null;
		if (vBook != null) {
			BaseBook vBibleBook = BookFactory.getInstance().getBookOfType(vBook.getId(), vBook.getKind());
			if (vBibleBook != null) {
				vReturn = vBibleBook.search(aSearchTerm, aOffset, aMaxResults);
			}
		}
		
		return vReturn;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookName(int, int)
	 */
	@Override
	public String getBookName(int aDivision, int aBook) {
		// Looks in the plan's own BookNames table, not the Bible book's. The first matching row
		// wins, and null means there was no match.
		String vBookName = null;
		String[] vArguments = {"" + aDivision, "" + aBook};
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM BookNames WHERE Division = ? AND Book = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vBookName = vCursor.getString(0);
			}
			vCursor.close();
		}
		return vBookName;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#formatPassage(com.obtevio.cadrebible.book.Passage, java.lang.String, int, int, boolean, boolean, java.lang.String, java.lang.String)
	 */
	@Override
	public String formatPassage(Passage aPassage, String aBookKey,
			int aWidth, int aHeight, boolean aIsHorizontal,
			boolean aShowVerseNumbers, String aSearchTerm, String aUuid) {
		// Plan pages are always rendered through renderPage with select mode on.
		return renderPage(aPassage, aBookKey, aWidth, aHeight, aIsHorizontal, aShowVerseNumbers, aSearchTerm, true, aUuid);
	}

	public String renderPage(Passage aPassage, String aBookKey,
			int aWidth, int aHeight, boolean aIsHorizontal,
			boolean aShowVerseNumbers, String aSearchTerm,
			boolean aSelectMode, String aUuid) {
		// Highlighting and links are both switched on whatever aSelectMode holds. Plan pages
		// therefore always get the highlight script and the main div.
		return formatPassageFull(aPassage, aBookKey, aWidth, aHeight, aIsHorizontal, aShowVerseNumbers, aSearchTerm, true, true, aUuid);
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String formatPassageFull(Passage aPassage, String aBookKey,
			int aWidth, int aHeight, boolean aIsHorizontal,
			boolean aShowVerseNumbers, String aSearchTerm, 
			boolean aHighlight, boolean aEnableLinks, String aUuid) {

		// The uuid is registered with addFilter before any work. The isAllowed(aUuid) checks
		// further down end the portion loops early, and removeFilter runs only on the path that
		// returns HTML.
		addFilter(aUuid);
		
		// Every query below, including those made by normalizeName, runs on this database, so it
		// is opened first if needed.
		if (!(isDatabaseOpen())) {
			openDatabase();
		}

		// A passage with chapter or verse 0 is moved to 1:1 in place, so the caller's object
		// changes too. It becomes the current passage only when the current one also has a zero
		// chapter or verse.
		if (aHighlight && ((aPassage.getChapter() == 0) || (aPassage.getVerse() == 0))) {
			aPassage.setChapter(1);
			aPassage.setVerse(1);
			if ((getCurrentPassage().getChapter() == 0) || (getCurrentPassage().getVerse() == 0)) {
				setCurrentPassage(aPassage);
			} 
		}

		// Each setting is read from shared preferences under a key prefixed with aBookKey, with
		// the matching Utils setting as the default. The selected theme name then picks a Themes_
		// entry, and Utils.getSettings turns that text into the colour map.
		SharedPreferences vPreferences = Utils.getPreferences();

		int vFontSize = vPreferences.getInt(aBookKey + "FontSize", Utils.getIntSetting(aBookKey + "FontSize"));
		String vFontName = vPreferences.getString(aBookKey + "FontName", Utils.getStringSetting(aBookKey + "FontName"));
		String vSelectedTheme = vPreferences.getString(aBookKey + "SelectedTheme", Utils.getStringSetting(aBookKey + "SelectedTheme"));
		String vThemeValues = vPreferences.getString("Themes_" + vSelectedTheme, Utils.getStringSetting("Themes_" + vSelectedTheme));
		
		Map<String, Object> vThemeSettings = Utils.getSettings(vThemeValues);
		// Colours are written into CSS and script with %06x: 0x336699 becomes 336699 and 0xff
		// becomes 0000ff. The format pads but never cuts, so an int with bits set above the low 24
		// prints more than six digits.
		int vBackgroundColour = Utils.parseColour(vThemeSettings, "BackgroundColour", false);
		int vTextColour = Utils.parseColour(vThemeSettings, "TextColour", false);
		int vVerseNumberColour = Utils.parseColour(vThemeSettings, "VerseNumberColour", false);
		int vSelectedVerseNumberColour = Utils.parseColour(vThemeSettings, "SelectedVerseNumberColour", false);
		int vLinkColour = Utils.parseColour(vThemeSettings, "LinkColour", false);
		int vSearchHighlightColour = Utils.parseColour(vThemeSettings, "SearchHighlightColour", false);
		// Swipe sensitivity is the horizontal pixel threshold for paging by swipe in the scrolling
		// layout. Zero or less turns swipe paging off.
		int vSwipeSensitivity = Utils.getPreferences().getInt("SwipeSensitivity", Utils.getIntSetting("SwipeSenstivity"));
		int vNavMode = vPreferences.getInt(aBookKey + "NavMode", Utils.getIntSetting(aBookKey + "NavMode"));
		// Any mode above 1 is treated as 3, so vNavMode > 1 selects the scrolling layout. Values 0
		// and 1 stay as they are, and only mode 1 counts as paged.
		if (vNavMode > 1) {
			vNavMode = 3;
		}
		
		boolean vIsPaged = (vNavMode == 1);
		
		// Link mode picks how span.link is styled in both layouts below.
		int vLinkMode = vPreferences.getInt(aBookKey + "LinkMode", Utils.getIntSetting(aBookKey + "LinkMode"));
		
		// Unless searches are case sensitive, the term is upper-cased with English rules before it
		// reaches the Bible book's renderer. A null term stays null.
		boolean vIsCaseSenstive = vPreferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		String vSearchTerm = aSearchTerm;
		if (!vIsCaseSenstive) {
			if (vSearchTerm != null) {
				vSearchTerm = vSearchTerm.toUpperCase(Locale.ENGLISH);
			}
		}
		
		// The head, styles and scripts are written only when aIsHorizontal is true. Otherwise the
		// page starts directly with the reading text.
		StringBuilder vHTML = new StringBuilder();
		
		if (aIsHorizontal) {
			vHTML.append("<html><head><meta name=\"viewport\" content=\"\"/>"
					+ "<style type=\"text/css\">"
					+ ".selected " + "{background: #" + String.format("%06x", vTextColour) + "; -webkit-transition: background 0.4s linear;} "
					+ ".deselected " + "{background: #" + String.format("%06x", vBackgroundColour) + "; -webkit-transition: background 0.4s linear;}");
			if (vNavMode > 1) {
				// A font whose name starts with Droid gets no @font-face rule. Any other name, or
				// DejaVuSans when the name is empty, is loaded from the app's font assets under
				// that name.
				if (!(vFontName.startsWith("Droid"))) {
					if (!("".equals(vFontName))) {
						vHTML.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					} else {
						vFontName = "DejaVuSans";
						vHTML.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}
				// IsHebrew is not a ReadingPlan property, so when the plan's Definition table
				// lacks it, normalizeName asks the Bible book. The value "1" sets the text
				// direction to right to left.
				vHTML.append("body, table {margin: 8px; padding: 0; color: #" + String.format("%06x", vTextColour) + "; background-color: #" + String.format("%06x", vBackgroundColour) + "; font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; " + (normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "") + "; line-height: 1.4;} "
					+ "a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;} "
					+ "a:visited {color: #" + String.format("%06x", vVerseNumberColour) + "} "
					+ "a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;} "
					+ "span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");
				vHTML.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
				// Mode 1 underlines links with a dotted line and mode 2 raises them as small
				// superscript. Any other value adds no span.link rule.
				switch(vLinkMode) {
				case 1: vHTML.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}"); break;
				case 2: vHTML.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}"); break;
				default: break;
				}
				vHTML.append(".contentdiv {padding-right:15px}");
				vHTML.append("</style>");
				
				vHTML.append("<script src='jquery.js'></script>");
				vHTML.append("<script src='rangy-core.js'></script>");
				vHTML.append("<script src='rangy-serializer.js'></script>");
				vHTML.append("<script src='android.selection.js'></script>");
				
				// Globals shared by the handlers below: the touch start point, whether a touch
				// began at the top or bottom, the pending scroll timer and the last offsets.
				vHTML.append("<script type=\"text/javascript\">var mTouchEndWorkAround = true; var mTouchMoved = false; var mTouchStartX = 0; var mTouchStartY = 0; var mTouchAtTop = false; var mTouchAtBottom = false; var mLastScrollStop = -1; var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null; var mTouchMoved = false;");
				
				// Every scroll event restarts a 128 ms timer, so findTopVerse runs once the page
				// has been still for that long.
				vHTML.append("function waitForScrollToStop(aEvent) {"
						+ "if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(findTopVerse, 128);}");
				if (vNavMode >= 3) {
					// findTopVerse unhooks onscroll and takes the first verseselector link whose
					// offsetTop is at least scrollTop - 5. It sends the query part of that link's
					// href to the host. With scrollTop 400 and links at 120, 398 and 610, the link
					// at 398 is chosen because 398 >= 395.
					vHTML.append("function findTopVerse() {"
							+ "mTimeoutHandle = null; "
							+ "window.onscroll = function(){}; "
							+ "{if (/*!mNoRefresh*/true) {try {var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop - 5) {vTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ /*console.log('findTopVerse topreference');*/  window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}}}} /*END findTopVerse*/");
				} else {
					// Below mode 3 the same search runs, except that a page scrolled to the very
					// top calls checkPrefetch instead.
					vHTML.append("function findTopVerse() {"
							+ "mTimeoutHandle = null; "
							+ "window.onscroll = function(){}; "
							+ "if (document.body.scrollTop == 0) {checkPrefetch();} else {if (/*!mNoRefresh*/true) {try {var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop - 5) {vTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ /*console.log('findTopVerse topreference');*/  window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}}}} /*END findTopVerse*/");
				}
				if (vNavMode >= 3) {
					vHTML.append("function checkPrefetch(){}");
				} else {
					// Asks for leading text when less than one window height from the top, or for
					// following text when within two window heights of the bottom. It passes the
					// last leading or following marker.
					vHTML.append("function checkPrefetch() {try {if (document.body.scrollTop < window.innerHeight) {window.location='internal://prefetch?leading&' + mLastLeading;} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight * 2) {window.location='internal://prefetch?following&' + mLastFollowing;} mLastOffset = window.pageYOffset;} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
				}
				// Verse number colours are written into the script as literals, so a theme change
				// takes effect only when the page is rebuilt.
				vHTML.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vSelectedVerseNumberColour) + "';} /*END selectVerse*/");
				vHTML.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerse*/");
				vHTML.append("function snapToColumn() {/*place holder*/} /*END snapToColumn*/ ");
				// The reference is looked up first as verseselector:<ref>, then as a plain id.
				// When devicePixelRatio is above 1 it uses scrollIntoView; otherwise it scrolls to
				// the element's viewport top, which equals its page position while the page is
				// unscrolled. aStop true keeps the new top from being reported.
				vHTML.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {"
						+ "/*console.log('scrollToRef: ' + aReference);*/ "
						+ "try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} "
						+ "/*console.log('Element is ' + vElement);*/ if (vElement != null && typeof vElement != 'undefined') {if (true/*!mNoRefresh*/) {/*window.onscroll = function () {};*/} "
						+ "if (window.devicePixelRatio > 1.0) {vElement.scrollIntoView(true);} else {var vElementTop = vElement.getBoundingClientRect().top; window.scrollTo(0, vElementTop);} snapToColumn(); mCurrentOffset = window.pageYOffset; if (!aStop) {/*console.log('scrollToRef topreference');*/ window.location='internal://topreference?' + aReference;} if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}} if (aHighlight) {highlightSelection(aReference);}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
				// Unlike the onload call, this wrapper always reports the new top back to the
				// host.
				vHTML.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
				if (aHighlight) {
					// The first call adds the selected class, whose background is the text colour.
					// 1500 ms later a second call swaps it to deselected, which fades back to the
					// page background over the 0.4 s transition. Only spans whose class is exactly
					// versespan are affected.
					vHTML.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 1500);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
				} else {
					vHTML.append("function highlightSelection (aReference) {}");
				}
				if (vNavMode >= 3) {
					// Records where the touch began and whether the page was at its top or bottom
					// at that moment, for respondToTouchEnd.
					vHTML.append("function onTouchStart(aEvent) {mTouchStartX = aEvent.changedTouches[0].screenX; mTouchStartY = aEvent.changedTouches[0].screenY; mTouchAtTop = document.body.scrollTop == 0; mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;}");
					vHTML.append("function onTouchEnd(aEvent) {mTouchEndWorkAround = false; var vTouchEndX = aEvent.changedTouches[0].screenX; var vTouchEndY = aEvent.changedTouches[0].screenY; respondToTouchEnd(vTouchEndX, vTouchEndY);}");
					if (vSwipeSensitivity > 0) {
						// A touch that ends within 96 px of its start height counts as horizontal.
						// With sensitivity 100 and a start at x 500, an end at 380 (below 400)
						// pages forward, an end at 620 pages back, and anything between just
						// reports the top verse. Other touches report at once when pulled past the
						// top or bottom, or else wait for the scroll to settle.
						vHTML.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {"
								+ "if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {"
								+ "if (aTouchEndX < mTouchStartX - " + vSwipeSensitivity + ") {window.location='internal://pageforward';} else if (aTouchEndX > mTouchStartX + " + vSwipeSensitivity + ") {window.location='internal://pageback';} else {findTopVerse();}} else if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {"
								+ "findTopVerse();"
								+ "/*window.location='internal://pageback';*/"
								+ "} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {"
								+ "findTopVerse();"
								+ "/*window.location='internal://pageforward';*/"
								+ "} else {/*findTopVerse();*/ waitForScrollToStop(null); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;}");
					} else {
						// With sensitivity zero or below there is no swipe paging. The top verse
						// is reported straight away, and the edge and settle cases follow as
						// above.
						vHTML.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {"
								+ "findTopVerse(); "
								+ "if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {"
								+ "findTopVerse();"
								+ "/*window.location='internal://pageback';*/"
								+ "} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {"
								+ "findTopVerse();"
								+ "/*window.location='internal://pageforward';*/"
								+ "} else {/*findTopVerse();*/ waitForScrollToStop(null); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;}");
					}
					vHTML.append("addEventListener('touchstart', onTouchStart);");
					vHTML.append("addEventListener('touchend', onTouchEnd);");
				} else {
					// Outside mode 3, checkNoFling runs 100 ms after a touch that moved, if no
					// scroll timer is pending. At either end of the page it prefetches; elsewhere
					// it reports the top verse.
					vHTML.append("function checkNoFling() {"
							+ "if (mTimeoutHandle === null) {"
							+ "if (document.body.scrollTop == 0 || document.body.scrollHeight - document.body.scrollTop <= window.innerHeight) {"
							+ "checkPrefetch();"
							+ "} else {"
							+ "findTopVerse();"
							+ "}"
							+ "}"
							+ "}");
					// A new touch cancels any pending scroll timer so that an earlier fling does
					// not report late.
					vHTML.append("function onTouchStart(aEvent) {mScrolledAfterTouch = false; if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}");
					vHTML.append("function onTouchEnd(aEvent) {if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 100);}}");
					vHTML.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
					vHTML.append("addEventListener('touchstart', onTouchStart);");
					vHTML.append("addEventListener('touchend', onTouchEnd);");
					vHTML.append("addEventListener('touchmove', onTouchMove);");
					vHTML.append("addEventListener('touchcancel', findTopVerse);");
				}
				// A positive verse is scrolled to on load, highlighted and not reported. The
				// target is built from the passage's book id, division, book, chapter and verse.
				// Below mode 3 the page then also asks for leading text.
				if (aPassage.getVerse() > 0) {
					if (vNavMode >= 3) {
						vHTML.append("window.onload = function() {scrollToReferenceSafely('" + aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse() + "', true, true);}</script></head><body>"
								+ (aHighlight ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					} else {
						vHTML.append("window.onload = function() {scrollToReferenceSafely('" + aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse() + "', true, true); /*window.onscroll = scrolling;*/ /*mNoRefresh = true;*/ window.location='internal://prefetch?leading';} </script></head><body>"
								+ (aHighlight ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					}
				} else {
					// With verse 0 the page only opens the body and makes no scroll.
					vHTML.append("window.onload = function() {/*window.onscroll = scrolling;*/} </script></head><body>"
							+ (aHighlight ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			} else {
				// Modes 0 and 1 lay the text out in CSS columns scrolled sideways. Column width is
				// aWidth / 3 when paged and aWidth - 10 otherwise, with a 10 px gap. For aWidth
				// 720 that is 240 px or 710 px.
				if (!(vFontName.startsWith("Droid"))) {
					if (!("".equals(vFontName))) {
						vHTML.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					} else {
						vFontName = "DejaVuSans";
						vHTML.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}
				// #leading, #main and #following each end with a forced column break, so each
				// block starts in a fresh column.
				vHTML.append("body, table {color: #" + String.format("%06x", vTextColour) + "; background-color: #" + String.format("%06x", vBackgroundColour) + "; font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; -webkit-column-width: " + (vIsPaged ? aWidth / 3 : aWidth - 10) + "px; -webkit-column-gap: 10px; -webkit-transition: -webkit-transform 250ms; " + (normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "") + "; line-height: 1.4} #leading, #main, #following {-webkit-column-break-after: always} "
					+ "a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;} "
					+ "a:visited {color: #" + String.format("%06x", vVerseNumberColour) + "} "
					+ " a.verseselector {-webkit-touch-callout: none} span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");
				vHTML.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
				switch(vLinkMode) {
				case 1: vHTML.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}"); break;
				case 2: vHTML.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}"); break;
				default: break;
				}
				vHTML.append("</style>");

				vHTML.append("<script src='jquery.js'></script>");
				vHTML.append("<script src='rangy-core.js'></script>");
				vHTML.append("<script src='rangy-serializer.js'></script>");
				vHTML.append("<script src='android.selection.js'></script>");
				
				// mNoRefresh is set when a prefetch request goes out; it stops further requests
				// and keeps onscroll unhooked. mCurrentOffset holds the column offset the page is
				// snapped to.
				vHTML.append("<script type=\"text/javascript\">var mLastFollowing = ''; var mLastLeading = ''; var mNoRefresh = false; var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null;");
				// The first scroll event unhooks onscroll and arms a 200 ms timer for
				// snapToColumn. Later calls hook onscroll again.
				vHTML.append("function scrolling() {try {window.onscroll = function(){}; if (typeof mTimeoutHandle != 'undefined') {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(snapToColumn, 200);} catch (err) {console.log(err.message);}} /*END scrolling*/");
				// Takes the first verseselector link at or right of the left edge. If that link
				// sits more than 100 px in, the verse before it began in an earlier column and is
				// reported instead. With no link found, onscroll is hooked again.
				vHTML.append("function findTopVerse() {try{var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].getBoundingClientRect().left >= 0) {if (vLinkElements[i].getBoundingClientRect().left > 100) {vTopElement = vLinkElements[i - 1]} else {vTopElement = vLinkElements[i]}}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {mNoRefresh = false; window.onscroll = scrolling;}} catch (err) {console.log(err.message);}} /*END findTopVerse*/");
				// Moves mCurrentOffset by whole steps towards pageXOffset: forward until it
				// reaches it, or back until it is no more than 8 px past it. The step is aWidth /
				// 2 - 3 when paged and aWidth - 6 otherwise. With aWidth 720 unpaged the step is
				// 714, so a drag from 0 to 300 snaps to 714, and the page then reports its top
				// verse.
				vHTML.append("function snapToColumn() {try {"
						+ "if (window.pageXOffset != mCurrentOffset) {"
						+ "if (window.pageXOffset > mCurrentOffset - 8) {"
						+ "while (mCurrentOffset < window.pageXOffset) {mCurrentOffset += " + (vIsPaged ? aWidth / 2 - 3f : aWidth - 6f) + ";}"
						+ "} else {while (mCurrentOffset - 8 > window.pageXOffset) {mCurrentOffset -= " + (vIsPaged ? aWidth / 2 - 3f : aWidth - 6f) + ";}}"
						+ " window.scrollTo(mCurrentOffset, 0); findTopVerse();} else {window.onscroll = scrolling;}} catch (err) {console.log(err.message);}} /*END snapToColumn*/");
				// Asks for following text once the following block, or main if there is none,
				// starts within one step of the left edge while scrolling forward. It asks for
				// leading text when main starts more than 100 px in while scrolling back.
				vHTML.append("function checkPrefetch() {try {if (!mNoRefresh) {var vMainOffset = document.getElementById('main').getBoundingClientRect().left; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading'); var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left); if (vFollowingOffset <= " + (vIsPaged ? aWidth / 2 - 3f : aWidth - 6f) + " && window.pageXOffset >= mLastOffset) {mNoRefresh = true; window.location='internal://prefetch?following&' + mLastFollowing;} else if ((vMainOffset > 100 || typeof vLeadingDiv == 'undefined') && window.pageXOffset <= mLastOffset) {mNoRefresh = true; window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = mCurrentOffset; if (!mNoRefresh) {window.onscroll = scrolling;}}} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
				vHTML.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vSelectedVerseNumberColour) + "';} /*END selectVerse*/");
				vHTML.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerrse*/");
				// Steps whole columns back while the element is left of 8 px, then forward while
				// it is right of 100 px. Each loop also stops when a step no longer moves the
				// element, as at either end of the page. The step is aWidth / 2 when paged and
				// aWidth otherwise, with integer division.
				vHTML.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} if (vElement != null && typeof vElement != 'undefined') {window.onscroll = function () {}; var vElementLastLeft = 9; while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset -= " + (vIsPaged ? aWidth / 2 : aWidth) + "; window.scrollTo(mCurrentOffset, 0);} vElementLastLeft = 99; while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset += " + (vIsPaged ? aWidth / 2 : aWidth) + "; window.scrollTo(mCurrentOffset, 0);} /*snapToColumn();*/ mCurrentOffset = window.pageXOffset; /*window.onscroll = scrolling;*/} if (aHighlight) {highlightSelection(aReference);} if (!aStop) {window.location='internal://topreference?' + aReference;}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
				vHTML.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
				if (aHighlight) {
					// The same flash as in the scrolling layout, but with 400 ms between the two
					// class changes.
					vHTML.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
				} else {
					vHTML.append("function highlightSelection (aReference) {}");
				}
				if (aPassage.getVerse() > 0) {
					// In this layout a positive verse only triggers a request for leading text on
					// load; no scroll to the verse is made.
					vHTML.append("window.onload=function () {window.onscroll = scrolling; window.location='internal://prefetch?leading';}</script></head><body>"
							+ (aHighlight ? "<div id=\"main\">" : ""));
				} else {
					vHTML.append("window.onload=function () {window.onscroll = scrolling;}</script></head><body>"
							+ (aHighlight ? "<div id=\"main\">" : ""));
				}
			}
		}
					
		// In a plan passage the division is the day and the book is the reading number; together
		// they select the Plan rows below.
		int vIndex = aPassage.getDivision();
		int vBook = aPassage.getBook();
		// The head built above is copied, and the reading text is appended to the copy.
		StringBuilder vInnerHTML = new StringBuilder(vHTML);
        // Text comes from the Bible book named by File. Without that book, or once
        // isAllowed(aUuid) is true, only the head is kept.
        String vFileName = normalizeName("File");
        Book vBook2 = BookCatalogue.getInstance().getBook(vFileName);
        if ((vBook2 != null) && !isAllowed(aUuid)) {
        	BaseBook vBibleBook = BookFactory.getInstance().getBookOfType(vBook2.getId(), vBook2.getKind());
        	if ((vBibleBook != null) && !isAllowed(aUuid)) {
				// These two objects start from copy() of the Bible book's current passage. Each
				// Plan row overwrites their four coordinates, so they serve as the read position
				// and the end position.
				Passage vPassage = vBibleBook.getCurrentPassage().copy();
				Passage vEndPassage = vBibleBook.getCurrentPassage().copy();
						
				String[] vCellArguments = {"" + vIndex, "" + vBook};
				// Returns one row per portion of the day's reading, in Portion order. Each row
				// gives an inclusive start and end position in the Bible book.
				Cursor vPlanCursor = getDatabase().rawQuery("SELECT StartDivision, StartBook, StartChapter, " + "StartVerse, EndDivision, EndBook, EndChapter, " + "EndVerse FROM Plan WHERE Day = ? AND Reading = ? ORDER BY Portion" , vCellArguments);
				boolean vComplete = false;
				
				if (vPlanCursor != null) {
					while (vPlanCursor.moveToNext() && !isAllowed(aUuid)) {
						vPassage.setDivision(vPlanCursor.getInt(0));
						vPassage.setBook(vPlanCursor.getInt(1));
						vPassage.setChapter(vPlanCursor.getInt(2));
						vPassage.setVerse(vPlanCursor.getInt(3));
						// Each portion opens with a heading naming the Bible book and the chapter
						// the portion starts at.
						vInnerHTML.append("<span id=\"heading-" + vBibleBook.getBookId() + ":" + vPassage.getDivision() + ":" + vPassage.getBook() + ":" + vPassage.getChapter() + ":" + vPassage.getVerse() + "\"><strong>" + vBibleBook.getBookName(vPassage.getDivision(), vPassage.getBook()) + " Chapter " + vPassage.getChapter() + "</strong></span><br/>");
						vEndPassage.setDivision(vPlanCursor.getInt(4));
						vEndPassage.setBook(vPlanCursor.getInt(5));
						vEndPassage.setChapter(vPlanCursor.getInt(6));
						vEndPassage.setVerse(vPlanCursor.getInt(7));
					
						do {
							// The done test runs before the verse is rendered and stepped, so the
							// end verse itself is included. Positions are ordered by division,
							// then book, chapter and verse. With end 1:1:2:5, position 1:1:2:5 is
							// done, and so is 1:1:3:1.
							vComplete = ((vPassage.getDivision() == vEndPassage.getDivision()) && (vPassage.getBook() == vEndPassage.getBook()) && (vPassage.getChapter() == vEndPassage.getChapter()) && (vPassage.getVerse() >= vEndPassage.getVerse())) || ((vPassage.getDivision() == vEndPassage.getDivision()) && (vPassage.getBook() == vEndPassage.getBook()) && (vPassage.getChapter() > vEndPassage.getChapter())) || ((vPassage.getDivision() == vEndPassage.getDivision()) && (vPassage.getBook() > vEndPassage.getBook())) || ((vPassage.getDivision() > vEndPassage.getDivision()));
							// Each verse is rendered by the Bible book with aIsHorizontal false,
							// so no second head is written. Highlighting is off, and the possibly
							// upper-cased search term and the same uuid are passed on.
							vInnerHTML.append(vBibleBook.formatPassageFull(vPassage, aBookKey, aWidth, aHeight, false, aShowVerseNumbers, vSearchTerm, false, true, aUuid));
							// SqliteBibleDatabase books move forward with their own advance; every
							// other book kind, and a commentary whose own advance does not move
							// (after the last note of a chapter), is stepped by the book's verse,
							// chapter, book and division counts. If the division is already the
							// last one, none of the positions change, and the loop ends only once
							// the done test above turns true; an end beyond the last division
							// keeps rendering the same verse while isAllowed stays false.
							if (!(vBibleBook instanceof SqliteBibleDatabase) || !vPassage.advance()) {
								vBibleBook.stepByCounts(vPassage);
							}
							// A step that lands on verse 1 means a new chapter began, so a heading
							// is added unless the portion's last verse was just written.
							if (!vComplete && (vPassage.getVerse() == 1)) {
								vInnerHTML.append("<p/><span id=\"heading-" + vBibleBook.getBookId() + ":" + vPassage.getDivision() + ":" + vPassage.getBook() + ":" + vPassage.getChapter() + ":" + vPassage.getVerse() + "\"><strong>" + vBibleBook.getBookName(vPassage.getDivision(), vPassage.getBook()) + " Chapter " + vPassage.getChapter() + "</strong></span><br/>");
							}
						} while (!vComplete && !isAllowed(aUuid));
					}
					vPlanCursor.close();
				}
			}
		}
			
		StringBuilder vReturn;
		
		// While isAllowed(aUuid) holds, the partial page is dropped, null is returned and the
		// filter stays in place. Otherwise the filter is removed and the page returned.
		if (isAllowed(aUuid)) {
			vReturn = null;
		} else {
			vReturn = vInnerHTML;
			removeFilter(aUuid);
		}
		return vReturn == null ? null : vReturn.toString();
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#lookupVerse(java.lang.String, int)
	 */
	@Override
	public String lookupVerse(String aDivision, int aVerse) {
		// Place holder;
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#setCurrentPassage(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public void setCurrentPassage(Passage aPassage) {
		ReadingPlanReference vReadingPlanReference;
		// Every stored passage is a ReadingPlanReference. Any other type is rebuilt from the book
		// kind and id, with its division, book, chapter and verse copied over.
		if (aPassage instanceof ReadingPlanReference) {
			vReadingPlanReference = (ReadingPlanReference) aPassage;
		} else {
			vReadingPlanReference = new ReadingPlanReference(getBookInfo().getKind(), getBookId());
			vReadingPlanReference.setDivision(aPassage.getDivision());
			vReadingPlanReference.setBook(aPassage.getBook());
			vReadingPlanReference.setChapter(aPassage.getChapter());
			vReadingPlanReference.setVerse(aPassage.getVerse());
		}
		super.setCurrentPassage(vReadingPlanReference);
	}

	public void setListener(Refreshable aListener) {
		listener = aListener;
	}
	
	public void setStartDate(Date aDate) {
		// The date is stored as yyyy/MM/dd, the pattern the constructor, isInRange, getStartDate
		// and getDescription parse.
		SimpleDateFormat vFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
		String vPlanDate = vFormat.format(aDate);
		// Deleting first keeps a single ReadingPlanStartDate row, so normalizeName's first-row
		// read sees the new value. The current passage and the listener are left as they are.
		getDatabase().execSQL("DELETE FROM Definition WHERE Property = 'ReadingPlanStartDate'");
		String[] vStartDateArgs = {vPlanDate};
		getDatabase().execSQL("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanStartDate', ?)", vStartDateArgs);
	}
	
	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookNamesInSection(int)
	 */
	@Override
	public String[] getBookNamesInSection(int aIndex) {
	
		ArrayList<String> vBookNameList = new ArrayList<String>();
		String[] vArguments = {"" + aIndex};
		// Book names for a section come from joining SectionBooks to BookNames on division and
		// book. An unknown section yields an empty array.
		Cursor vCursor = getDatabase().rawQuery("SELECT bn.Name FROM BookNames bn INNER JOIN SectionBooks sb ON sb.Division = bn.Division AND sb.Book = bn.Book WHERE Section = ?", vArguments);
		if (vCursor != null) {
			while(vCursor.moveToNext()) {
				vBookNameList.add(vCursor.getString(0));
			}
			vCursor.close();	
		}
		
		return vBookNameList.toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getDivisionName(int)
	 */
	@Override
	public String getDivisionName(int aIndex) {
		String vDivisionName = null;
		String[] vArguments = {"" + aIndex};
		// Null when the day has no DivisionNames row.
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames WHERE Division = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vDivisionName = vCursor.getString(0);
			}
			vCursor.close();
		}
		return vDivisionName;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookShortName(int, int)
	 */
	@Override
	public String getBookShortName(int aDivision, int aBook) {
		String vBookName = null;
		String[] vArguments = {"" + aDivision, "" + aBook};
		// Uses the plan's own ShortName column. The first match wins, and null means no match.
		Cursor vCursor = getDatabase().rawQuery("SELECT ShortName FROM BookNames WHERE Division = ? AND Book = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vBookName = vCursor.getString(0);
			}
			vCursor.close();
		}
		return vBookName;
	}
	
	public void markProgressRead(int aDay, int aReading, int aPortion) {
		String[] vArguments = {"" + aDay, "" + aReading, "" + aPortion};
		// Deleting before inserting keeps one row per day, reading and portion, so marking twice
		// only updates the date read. getLastReadDay counts these rows.
		getDatabase().execSQL("DELETE FROM Progress WHERE Day = ? AND Reading = ? AND Portion = ?", vArguments);
		DateFormat vFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
		// DateRead is today's date as yyyy/MM/dd; getProgressMap returns this text unchanged.
		String[] vSubmitArguments = {"" + aDay, "" + aReading, "" + aPortion, "" + vFormat.format(new Date())};
		getDatabase().execSQL("INSERT INTO Progress (Day, Reading, Portion, DateRead) VALUES (?, ?, ?, ?)", vSubmitArguments);
		if (listener != null) {
			listener.refresh();
		}
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#isInRange(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public boolean isInRange(Passage aPassage) {
		// ensureOpen runs first, and a database that is still closed gives false. Any exception,
		// such as a passage that is not a ReadingPlanReference or a duration that does not parse,
		// is swallowed and also gives false.
		ensureOpen();
		boolean vReturn = false;
		try {
			if (isDatabaseOpen()) {
				Date vPassageDate = ((ReadingPlanReference) aPassage).getReadingDate();
				Date vStartDate;
				int vCurrentReading = ((ReadingPlanReference) aPassage).getCurrentReading();
				String vPlanStart = normalizeName("ReadingPlanStartDate");
				DateFormat vFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
				try {
					// A null or malformed start date makes parse throw, and today is used instead.
					vStartDate = vFormat.parse(vPlanStart);
				} catch (Exception e) {
					vStartDate = new Date();
				}
				// The duration becomes days: years count 365 each, weeks 7, and days stay as they
				// are. An unknown unit leaves the number unchanged.
				int vDuration = Integer.parseInt(normalizeName("ReadingPlanDuration"));
				int vDurationType = Integer.parseInt(normalizeName("ReadingPlanDurationUnit"));
				switch (vDurationType) {
				case 0: vDuration *= 365; break; //Years
				// Months count as 30.5 days and are truncated, so 6 months becomes 183 days.
				// getDivisionCount uses *= 30.5 on the int, which truncates the same way.
				case 1: vDuration = (int) (vDuration * 30.5f); break; //Months
				case 2: vDuration *= 7; break; //Weeks
				case 3: break; //Days
				}
				Date vEndDate = new Date();
				// The multiplication runs in long from 1000l onward, so long plans do not
				// overflow: 365 days is 31,536,000,000 ms, beyond the int range.
				vEndDate.setTime(vStartDate.getTime() + (vDuration * 1000l * 60l * 60l * 24l));
				// A missing start date, or one whose text begins with 0000, puts every passage in
				// range. Otherwise the reading date must lie between start and end inclusive, and
				// the reading number must not exceed the reading count. For a 3-week plan the end
				// is 21 days after the start.
				vReturn = vPlanStart == null || vPlanStart.startsWith("0000") || (!vPassageDate.before(vStartDate) && !vPassageDate.after(vEndDate) && (vCurrentReading <= getReadings().length));
			} else {
				vReturn = false;
			}
		} catch (Exception ex) {
		}
		return vReturn;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookCount(int)
	 */
	@Override
	public int getBookCount(int aDivision) {
		// Each day has one book per reading, so every division reports the same count.
		return getReadings().length;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getChapterCount(int, int)
	 */
	@Override
	public int getChapterCount(int aDivision, int aBook) {
		// Each reading shows as a single chapter.
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getDatabase()
	 */
	@Override
	public SQLiteDatabase getDatabase() {
		return super.getDatabase();
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#formatReference(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public String formatReference(Passage aPassage) {
		// Division 12 and book 2 give "Day 12, Reading 2".
		return "Day " + aPassage.getDivision() + ", Reading " + aPassage.getBook();
	}
	
	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#resolvePassage(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public Passage resolvePassage(Passage aPassage) {
		// Plan positions need no resolving, so the passage is returned as given.
		return aPassage;
	}
	
	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#normalizeName(java.lang.String)
	 */
	@Override
	public String normalizeName(String aProperty) {
		// Reads the first Value row for the property from Definition. When none is found, any
		// property other than File or a ReadingPlan key is looked up in the book named by File.
		// File is excluded because its lookup goes through this same method; ReadingPlan keys are
		// answered from the plan's table alone, so a missing one gives null.
		String vReturn = null;
		String[] vArguments = { aProperty };
		Cursor vCursor = getDatabase().rawQuery(
				"SELECT Value FROM Definition WHERE Property = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vReturn = vCursor.getString(0);
			}
			vCursor.close();
		}
		if (vReturn == null) {
			if (!("File".equals(aProperty)) && !(aProperty.startsWith("ReadingPlan"))) { 
				String vFile = normalizeName("File");
				if (vFile != null) {
					vReturn = BookFactory.getInstance().getBook(vFile).normalizeName(aProperty);
				}
			}
		} 
		return vReturn;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getLastPassage(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public Passage getLastPassage(Passage aPassage) {
		return aPassage;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#parsePassage(java.lang.String)
	 */
	@Override
	public Passage parsePassage(String aNewLocation) {
		// Matches the text against Name or ShortName in BookNames. On a match, the passage from
		// getCurrentPassage() moves to that division and book at chapter 1, verse 1; with no
		// match, null is returned.
		Passage vDestinationPassage = getCurrentPassage();
		String[] vArguments = {aNewLocation.replaceAll("[']", "''"), aNewLocation.replaceAll("[']", "''")};
		Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book FROM BookNames WHERE Name = ? OR ShortName = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vDestinationPassage.setDivision(vCursor.getInt(0));
				vDestinationPassage.setBook(vCursor.getInt(1));
				vDestinationPassage.setChapter(1);
				vDestinationPassage.setVerse(1);
			} else {
				vDestinationPassage = null;
			}
			vCursor.close();	
		} else {
			vDestinationPassage = null;
		}
		return vDestinationPassage;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getVerseCounts()
	 */
	@Override
	public int[] getVerseCounts() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getSectionNames()
	 */
	@Override
	public String[] getSectionNames() {
		ArrayList<String> vSectionNameList = new ArrayList<String>();
		// Rows come back in the order SQLite returns them, since no ORDER BY is given.
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM SectionNames", null);
		if (vCursor != null) {
			while(vCursor.moveToNext()) {
				vSectionNameList.add(vCursor.getString(0));
			}
			vCursor.close();	
		}
		
		return vSectionNameList.toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getTitles()
	 */
	@Override
	public String[] getTitles() {
		ArrayList<String> vDivisionNameList = new ArrayList<String>();
		// Titles are the day names from DivisionNames, one per row.
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames", null);
		if (vCursor != null) {
			while(vCursor.moveToNext()) {
				vDivisionNameList.add(vCursor.getString(0));
			}
			vCursor.close();	
		}
		
		return vDivisionNameList.toArray(new String[0]);
	}
	
	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getDivisionCount()
	 */
	@Override
	public int getDivisionCount() {
		// The division count is the plan's length in days, converted from the duration unit as in
		// isInRange. Integer.parseInt throws if either property is missing or not a number.
		int vDuration = Integer.parseInt(normalizeName("ReadingPlanDuration"));
		int vDurationType = Integer.parseInt(normalizeName("ReadingPlanDurationUnit"));
		switch (vDurationType) {
		case 0: vDuration *= 365; break; //Years
		case 1: vDuration *= 30.5; break; //Months
		case 2: vDuration *= 7; break; //Weeks
		case 3: break; //Days
		}
		return vDuration;
	}
	
	public String[] getReadings() {
		String[] vReturn = null;
		// ReadingPlanReadings is a comma-separated list of reading names, so "Old,New" gives two
		// readings. A missing or empty property gives the single name Reading 1, so the count is
		// never zero. split drops trailing empty items but keeps inner ones.
		String vReadings = normalizeName("ReadingPlanReadings");
		if ((vReadings != null) && (vReadings.length() > 0)) {
			vReturn = vReadings.split("[,]");
		}
		if (vReturn == null) {
			vReturn = new String[] { "Reading 1" } ;
		}
		return vReturn;
	}
	
	public Date getStartDate() {
		String vPlanStart = normalizeName("ReadingPlanStartDate");
		Date vStartDate;
		// No stored date gives today, and so does a stored date that fails to parse.
		if (vPlanStart == null) {
			vStartDate = new Date();
		} else {
			DateFormat vFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
			try {
				vStartDate = vFormat.parse(vPlanStart);
			} catch (Exception e) {
				vStartDate = new Date();
			}
			Calendar vCalendar = Calendar.getInstance();
			vCalendar.setTime(vStartDate);
			// A year before 2000 is replaced with the current year, keeping the month and day.
			if (vCalendar.get(Calendar.YEAR) < 2000) {
				Calendar vFuture = Calendar.getInstance();
				vFuture.setTime(new Date());
				vCalendar.set(Calendar.YEAR, vFuture.get(Calendar.YEAR));
				vStartDate = vCalendar.getTime();
			}
		}
		return vStartDate;
	}

	public Map<String, String> getProgressMap() {
		Map<String, String> vProgressSet = new HashMap<String, String>();
		// Keys take the form day:reading:portion, so day 3, reading 1, portion 2 is "3:1:2". Each
		// value is the DateRead text.
		Cursor vCursor = getDatabase().rawQuery("SELECT Day, Reading, Portion, DateRead FROM Progress ORDER BY Day, Reading, Portion", null);
		if (vCursor != null) {
			while(vCursor.moveToNext()) {
				vProgressSet.put(vCursor.getInt(0) + ":" + vCursor.getInt(1) + ":" + vCursor.getInt(2), vCursor.getString(3));
			}
			vCursor.close();	
		}
		return vProgressSet;
	}
	
	public String getDescription() {
		// Builds text such as "Read 2 readings per day (Old, New) in 1 year.", then a blank line
		// and the start date. Any exception stops the text where it had got to, and a missing
		// reading list leaves only "Read ".
		StringBuilder vStringBuilder = new StringBuilder();
		try {
			int vReadings = 0;
			StringBuilder vReadingNames = new StringBuilder();  
			vStringBuilder.append("Read ");
			String vReadingsString = normalizeName("ReadingPlanReadings");
			if (vReadingsString != null) {
				String[] vReadingsArray = vReadingsString.split(",");
				for (String vReading : vReadingsArray) {
					// Empty names between commas are neither listed nor counted.
					if (!"".equals(vReading)) {
						vReadingNames.append(vReading);
						vReadingNames.append(", ");
						vReadings++;
					}
				}
				if (vReadingNames != null) {
					// Removes the final ", " separator.
					if (vReadingNames.length() > 2) {
						vReadingNames.setLength(vReadingNames.length() - 2);
					}
				}
				vStringBuilder.append(vReadings);
				vStringBuilder.append(" reading");
				if (vReadings > 1) {
					vStringBuilder.append("s");
				}
				vStringBuilder.append(" per day (");
				vStringBuilder.append(vReadingNames.toString());
				vStringBuilder.append(") in ");
				int vDuration = Integer.parseInt(normalizeName("ReadingPlanDuration"));
				vStringBuilder.append(vDuration);
				int vDurationType = Integer.parseInt(normalizeName("ReadingPlanDurationUnit"));
				switch (vDurationType) {
				case 0: vStringBuilder.append(" year"); break; //Years
				case 1: vStringBuilder.append(" month"); break; //Months
				case 2: vStringBuilder.append(" week"); break; //Weeks
				case 3: vStringBuilder.append(" day"); break; //Days
				}
				if (vDuration > 1) {
					vStringBuilder.append("s");
				}
				vStringBuilder.append(".\n\n");
				String vStartString = normalizeName("ReadingPlanStartDate"); 
				if ((vStartString != null) && !("".equals(vStartString))) {
					SimpleDateFormat vFromFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
					// The start date is reformatted from yyyy/MM/dd to yyyy-MMM-dd, using an
					// English short month name.
					SimpleDateFormat vToFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.ENGLISH);
					Date vStartDate = vFromFormat.parse(vStartString);  
					String vStartDateText = vToFormat.format(vStartDate); 
					vStringBuilder.append("Start date: ");
					vStringBuilder.append(vStartDateText);			
				}
			}
		} catch (Exception e) {
			
		}
		return vStringBuilder.toString();
	}

	public void clearListener() {
		// After this call, markProgressRead no longer refreshes anything.
		listener = null;
	}

}
