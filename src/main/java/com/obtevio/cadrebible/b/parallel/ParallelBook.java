/*
 * Presents several books as one side-by-side reader. The comma-separated ParallelBooks preference
 * is loaded into an array of books, and one of them, the primary book, answers every structural
 * question: counts, names, parsing and reference formatting. formatPassageFull builds an HTML page
 * with a stylesheet and a touch/scroll script chosen by the NavMode setting. It then renders one
 * block per loaded book for each verse, produced by that book's own formatPassageFull. Search and
 * isInRange fan out over all loaded books. The list is read in the constructor and again at the
 * start of every formatPassageFull call, and nextVerse and previousVerse step passages using the
 * primary book's counts.
 */
package com.obtevio.cadrebible.b.parallel;

import android.content.SharedPreferences;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.picker.SqliteBible;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class ParallelBook extends SqliteBible {
	/**
	 * Stands in for the whole set in every delegating method below. It stays null until
	 * loadParallelBooks picks one, and later reloads never replace it.
	 */
	private BaseBook primaryBook = null;
	/**
	 * Starts as an empty array rather than null, so the length checks in resolvePassage,
	 * getLastPassage, isInRange and close work before anything is loaded. It keeps its old
	 * contents when a reload finds an empty preference.
	 */
	private BaseBook[] books = new BaseBook[0]; 
	
	/**
	 * The superclass is built first and the books are loaded right after, so every method that
	 * delegates to primaryBook can rely on a load having run.
	 */
	public ParallelBook(String bookId) throws InstantiationException {
		super(bookId);
		
		loadParallelBooks();
	}

	/**
	 * Rebuilds books from the preference on every call. primaryBook is never reset here, so once
	 * it is chosen it stays, even when the list changes later. The first pick is an entry named
	 * "kjv", or an entry with two verse counts, a division count of 2 and category "Bible".
	 * Failing that, the factory's "kjv" in "Bible" is used, then the first loaded book.
	 */
	private void loadParallelBooks() {
		// The stored preference wins over the Utils default, and the result is split on commas in
		// list order. For example, "kjv,abc" gives ["kjv", "abc"].
		String list = Utils.getPreferences().getString("ParallelBooks", Utils.getStringSetting("ParallelBooks"));
		String[] toLoad = list.split(",");
		
		// Splitting an empty string yields one empty element, so testing toLoad[0] is what detects
		// an empty list. In that case books is left unchanged.
		if (toLoad != null && toLoad.length > 0 && !"".equals(toLoad[0])) {
			ArrayList<BaseBook> bookObjects = new ArrayList<BaseBook>();
			for (String item : toLoad) {
				// Ids the factory returns null for are skipped, so books can end up shorter than
				// the preference list.
				BaseBook temp = BookFactory.getInstance().getBook(item);
				if (temp != null) {
					bookObjects.add(temp);
					// Entries are tested in list order and only until one is chosen. With
					// "abc,kjv", where abc meets the division and kind test, abc becomes primary
					// even though kjv is listed.
					if (primaryBook == null && (item.equals("kjv") || 
							(temp.getVerseCounts().length == 2 && temp.getDivisionCount() == 2 && temp.getBookInfo().getKind().equals("Bible")))) {
						primaryBook = temp;
					}
				}
			}
			
			// The array is replaced as a whole, so readers never see a half-filled list.
			books = bookObjects.toArray(new BaseBook[0]);
		}
		
		if (primaryBook == null) {
			primaryBook = BookFactory.getInstance().getBookOfType("kjv", "Bible");
			if (primaryBook == null) {
				primaryBook = books[0];
			}
		}
	}
	/**
	 * nextVerse and previousVerse call this, so verse stepping always follows the primary book's
	 * versification.
	 */
	@Override
	public int verseCount(int aDivision, int aBook, int aChapter) {
		return primaryBook.verseCount(aDivision, aBook, aChapter);
	}

	/**
	 * Every book is asked for the same page window, and the passages are concatenated in book
	 * order. For example, two books returning 3 and 5 passages with counts 40 and 12 give 8
	 * passages and a total of 52. A page can therefore hold up to books.length times aPageCount
	 * passages.
	 */
	@Override
	public QueryResult search(String aTextToFind, int aPageStart, int aPageCount) {
		ArrayList<Passage> bookResults = new ArrayList<Passage>();
		int totalResults = 0;
		for (BaseBook book : books) {
			QueryResult qr = book.search(aTextToFind, aPageStart, aPageCount);
			bookResults.addAll(Arrays.asList(qr.getPassages()));
			totalResults += qr.getCount();
		}
		return new QueryResult(totalResults, bookResults.toArray(new Passage[0]));
	}

	@Override
	public String getBookId() {
		// Passages carrying this id are remapped to the primary book in formatPassageFull and
		// resolvePassage.
		return "_parallel_";
	}

	@Override
	public String getBookName(int aRef, int aBook) {
		return primaryBook.getBookName(aRef, aBook);
	}

	@Override
	public String formatPassage(Passage passage, String aMainRef, int aWidth, int aHeight, boolean wrapFull, boolean aNumber, String aFind, String aSplitVersions) {
		// Milestones are always turned on here, and getPassageHtml then always asks for the
		// content div. Both entry points therefore end in formatPassageFull with those flags set.
		return getPassageHtml(passage, aMainRef, aWidth, aHeight, wrapFull, aNumber, aFind, true, aSplitVersions);
	}

	@Override
	public String getPassageHtml(Passage passage, String aMainRef, int aWidth, int aHeight, boolean wrapFull, boolean aNumber, String aFind, boolean addMilestones, String aSplitVersions) {	
		return formatPassageFull(passage, aMainRef, aWidth, aHeight, wrapFull, aNumber, aFind, addMilestones, true, aSplitVersions);
	}

	@Override
	public String formatPassageFull(Passage passage, String aMainRef, int width, int height, boolean wrapFull, boolean isNumber, String aFind, boolean addMilestones, boolean addContentDiv, String splitVersionName) {
		// Reloading here picks up any change to the ParallelBooks preference made since
		// construction. primaryBook keeps its earlier choice.
		loadParallelBooks();
		// This call is paired with removeFilter near the end, which runs only when isAllowed is
		// false for the same name at that point.
		addFilter(splitVersionName);
		
		// The caller's passage is moved in place to 1:1:1:1 when its resolved division is 0, so
		// later steps and the caller see the reset.
		if (resolvePassage(passage).getDivision() == 0) {
			passage.setDivision(1);
			passage.setBook(1);
			passage.setChapter(1);
			passage.setVerse(1);
		}
		
		SharedPreferences settings = Utils.getPreferences();

		// Every display key is prefixed with aMainRef, so each view keeps its own font, theme,
		// navigation and link settings. Each lookup falls back to the Utils default for the same
		// key.
		int fontSize = settings.getInt(aMainRef + "FontSize", Utils.getIntSetting(aMainRef + "FontSize"));
		String fontFace = settings.getString(aMainRef + "FontName", Utils.getStringSetting(aMainRef + "FontName"));
		String selectedTheme = settings.getString(aMainRef + "SelectedTheme", Utils.getStringSetting(aMainRef + "SelectedTheme"));
		// The theme is found by name: the string stored under "Themes_" plus the selected theme
		// name is parsed into a map that the colour lookups below read.
		Map<String, Object> theme = Utils.getSettings(settings.getString("Themes_" + selectedTheme, Utils.getStringSetting("Themes_" + selectedTheme)));
		
		// These ints are later printed with %06x, which gives lower-case hex padded to at least
		// six digits. For example, 0x1A2B3C becomes "#1a2b3c".
		int backgroundColour = Utils.parseColour(theme, "BackgroundColour", false);
		int textColour = Utils.parseColour(theme, "TextColour", false);
		int verseNumberColour = Utils.parseColour(theme, "VerseNumberColour", false);
		int selectedVerseNumberColour = Utils.parseColour(theme, "SelectedVerseNumberColour", false);
		int wordsOfChristColour = Utils.parseColour(theme, "WordsOfChristColour", false);
		int linkColour = Utils.parseColour(theme, "LinkColour", false);
		int searchHighlightColour = Utils.parseColour(theme, "SearchHighlightColour", false);
		// Chooses the page layout. Values above 1 build a vertically scrolling page, other values
		// build horizontal columns, and 3 or more adds swipe handling.
		int navMode = settings.getInt(aMainRef + "NavMode", Utils.getIntSetting(aMainRef + "NavMode"));
		int linkMode = settings.getInt(aMainRef + "LinkMode", Utils.getIntSetting(aMainRef + "LinkMode"));
		// Only NavMode 1 counts as paginated, which halves the column widths and scroll steps in
		// the column layout.
		boolean paginated = (navMode == 1);
		boolean showWordsOfChrist = settings.getBoolean(aMainRef + "ShowWordsOfChrist", 
				Utils.getBooleanSetting(aMainRef + "ShowWordsOfChrist"));
		// The number is put into the swipe script as a pixel threshold. Zero or less drops
		// horizontal page turns.
		int swipeSensitivity = Utils.getPreferences().getInt("SwipeSensitivity", Utils.getIntSetting("SwipeSenstivity"));
		
		// A null term or case-sensitive searching leaves aFind as it is. Otherwise "grace" becomes
		// "GRACE" before being passed to each book's formatter, and Locale.ENGLISH keeps that
		// mapping independent of the device locale.
		if (settings.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive")) ||
				aFind == null) {
			//don't convert anything
		} else {
			aFind = aFind.toUpperCase(Locale.ENGLISH);			
		}
				
		// Gives the page real ids: the scroll target written into onload below then names the
		// primary book's current book instead of the parallel id.
		if (passage.getBookId().equals("_parallel_")) {
			passage.setBookId(primaryBook.getCurrentPassage().getBookId());
		}
		
		StringBuilder result = new StringBuilder();
		
		// When wrapFull is false, none of the head, style or script is written. The output is then
		// only the verse blocks and the trailing rule.
		if (wrapFull) {
			// The selected class uses the text colour as its background and deselected uses the
			// page background, each fading over 0.4 s.
			result.append("<html><head><meta name=\"viewport\" content=\"\"/><script type=\"text/javascript\">" +
					 "function cadreLog(aMessage) {" +
				        "window.location='internal://log?' + aMessage;" +
				    "}" +
					"</script>" +
					"<style type=\"text/css\">" +
					".selected {" +
						"background: #" + String.format("%06x", textColour) + ";" +
						"-webkit-transition: background 0.4s linear;" +
					"}" +						
					".deselected {" +
						"background: #" + String.format("%06x", backgroundColour) + ";" +
						"-webkit-transition: background 0.4s linear;" +
					"}");
			
			// Fonts whose name starts with "Droid" get no @font-face rule. An empty name is
			// replaced by DejaVuSans, which also feeds the body font rule written later.
			if (!fontFace.startsWith("Droid")) {
				if (!fontFace.equals("")) {
					result.append("@font-face {font-family: '" + fontFace + "'; " +
							"src: url('file:///android_asset/fonts/" + fontFace + ".png');} ");
				} else {
					fontFace = "DejaVuSans";
					result.append("@font-face {font-family: '" + "DejaVuSans" + "'; " +
							"src: url('file:///android_asset/fonts/" + "DejaVuSans" + ".png');} ");
				}
			}
			// The Hebrew and Greek faces are always declared because the verse blocks below ask
			// for them by family name.
			result.append("@font-face {font-family: 'SILEOT'; " +
					"src: url('file:///android_asset/fonts/SILEOT.svg#hebrew') format('svg');}");
			result.append("@font-face {font-family: 'SBL_grk'; " +
					"src: url('file:///android_asset/fonts/SBL_grk.png');}");
			


			// Above 1 the script tracks vertical scrolling through scrollTop and offsetTop. The
			// else branch further down builds the horizontal column layout instead.
			if (navMode > 1) {
				result.append("body {" +
					"margin: 8px;" +
					"padding: 0;" +
					"color: #" + String.format("%06x", textColour) + ";" +
					"background-color: #" + String.format("%06x", backgroundColour) + ";" +
					"font: " + fontSize + "px \"" 
					+ fontFace + "\", sans-serif; }" +

				  "a:link {color: #" + String.format("%06x", verseNumberColour) + ";" +
					 "text-decoration: none;" +
					 "font-weight: bold;} " +
				  "a:visited {color: #" + String.format("%06x", verseNumberColour) + "} " +
				  "a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;} " +
				  "span.searchterm {color: #" + String.format("%06x", searchHighlightColour) + "}");		
				
				// The words-of-Christ colour rule is written only when that setting is on, so the
				// span is otherwise styled like plain text.
				if (showWordsOfChrist) {
					result.append(" span.wordsofchrist {color: #" + String.format("%06x", wordsOfChristColour) + "}");
				}
				
				// Link mode 1 gives a dotted underline and mode 2 gives coloured superscript. Any
				// other value writes no span.link rule.
				switch (linkMode) {
				case 1:
					result.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", linkColour) + ";}");
					break;
				case 2:
					result.append(" span.link {color: #" + String.format("%06x", linkColour) + "; vertical-align: super; font-size: 75%%}");
					break;
				}
				
				result.append(".contentdiv {padding-right:15px}");
				
				result.append("</style>");
					
				// These globals are shared by every function written below. The mTouch values
				// record the start of a gesture, and mCurrentOffset and mLastOffset compare scroll
				// positions between checks.
				result.append("<script type=\"text/javascript\">" +
							"var mTouchEndWorkAround = true; " + 
							"var mTouchStartX = 0; " +
							"var mTouchStartY = 0; " +
							"var mTouchAtTop = false; " +
							"var mTouchAtBottom = false; " +
							"var mLastScrollStop = -1; " +
							"var mLastFollowing = ''; " +
							"var mLastLeading = ''; " +
							"/*var mNoRefresh = false;*/ " +
							"var mLastOffset = 0; " +
							"var mCurrentOffset = 0; " +
							"var mTimeoutHandle = null; " +
							"var mTouchMoved = false;");

				// Debounces scrolling: each scroll event restarts a 100 ms timer, so findTopVerse
				// runs only after scrolling has paused that long.
				result.append("function waitForScrollToStop(aEvent) {" +
							"if (mTimeoutHandle !== null) {" +
								"clearTimeout(mTimeoutHandle);" +
							"}" +
							"mTimeoutHandle = setTimeout(findTopVerse, 100);"  +
					"}");
					
				result.append("function findTopVerse() {" +
						"var vTopElement = null; " +
						"var vLinkElements = document.getElementsByClassName('verseselector'); " +
						"for (i = 0; i < vLinkElements.length && vTopElement == null; i++) { " +
							"if (vLinkElements[i].offsetTop >= document.body.scrollTop) { " +
								"vTopElement = vLinkElements[i] " +
							"} " +
						"} " +
						"if (vTopElement == null && vLinkElements.length > 0) { " +
							"vTopElement = vLinkElements[vLinkElements.length - 1]; " +
						"} " +
						"if (vTopElement != null) { " +
							"var vHref = vTopElement.getAttribute('href'); " +
							"/*setTimeout(checkPrefetch, 50);*/" +
							"window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1); " +
						"} else { " +
							"/*mNoRefresh = false; window.onscroll = scrolling;*/ " +
						"} " +
					"} /*END findTopVerse*/");
				
				// NavMode 3 and up use an empty checkPrefetch. For NavMode 2, it asks for
				// following content when #following's top is under 250 px while moving down, and
				// for leading content when #main's top is over 100 px while moving up.
				if (navMode >= 3) {
					result.append("function checkPrefetch(){}");
				} else {
					result.append("function checkPrefetch() {" +
							"if (true/*!mNoRefresh*/) {" +
								"var vMainOffset = document.getElementById('main').getBoundingClientRect().top; " +
								"var vFollowingDiv = document.getElementById('following'); " +
								"var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().top); " +
								"/*alert('offsets ' + vMainOffset + ' ' + vFollowingOffset + ' ' + window.pageYOffset + ' ' + mLastOffset);*/ " +
								"if (vFollowingOffset < 250 && window.pageYOffset >= mLastOffset) { " +
									"/*mNoRefresh = true; */" +
									"window.location='internal://prefetch?following&' + mLastFollowing; " +
								"} else if (vMainOffset > 100 && window.pageYOffset <= mLastOffset) { " +
									"/*mNoRefresh = true;*/ " +
									"window.location='internal://prefetch?leading&' + mLastLeading; " +
								"}" +
								"mLastOffset = mCurrentOffset;" +
								"if (true/*!mNoRefresh*/) {" +
									"/*window.onscroll = scrolling;*/" +
								"}" +
							"}" +
						"} /*END checkPrefetch*/");					
				}
										
				// Recolours a verse number by element id; deselectVerse below restores the normal
				// verse number colour.
				result.append("function selectVerse(aId) {" +
						"document.getElementById(aId).style.color = '#" + String.format("%06x", selectedVerseNumberColour) + "';" +
						"} /*END selectVerse*/");
					
				result.append("function deselectVerse(aId) {" +
						"document.getElementById(aId).style.color = '#" + String.format("%06x", verseNumberColour) + "';" +
					"} /*END deselectVerse*/");
					
				// Does nothing in this layout, but it must exist because scrollToReferenceSafely
				// calls it.
				result.append("function snapToColumn() {/*place holder*/} /*END snapToColumn*/ ");	
					
				// When the target lies above the viewport, the versespan list is searched by the
				// reference's suffix from the first colon. For example, "kjv:1:2:3:4" gives
				// ":1:2:3:4". The page then scrolls so the chosen element's top meets the viewport
				// top, and it reports topreference unless aStop is true.
				result.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {" +
						"var vElement = document.getElementById(\"heading-\" + aReference); " +
						"if (vElement == null) {" +
							"vElement = document.getElementById(aReference);" +
						"}" +
						"if (vElement != null && vElement.getBoundingClientRect().top < 0) {" +
							"var vVerseSpans = document.getElementsByClassName('versespan'); " +
							"var suffix = aReference.substring(aReference.indexOf(':')); " +
							"var i = 0; " +
							"while (i < vVerseSpans.length && vVerseSpans[i].getBoundingClientRect().left < 0 && vVerseSpans[i].getAttribute('id').indexOf(suffix) == -1) {" +
								"i += 1;" +
							"}" +
							"while (i < vVerseSpans.length && vVerseSpans[i].getBoundingClientRect().top < 0 && vVerseSpans[i].getAttribute('id').indexOf(suffix) != -1) {" +
								"i += 1;" +
							"}" +
							"if (vVerseSpans[i].getAttribute('id').indexOf(suffix) == -1) {" +
								"i -= 1" + 
							"}; " +
							"vElement = vVerseSpans[i];" +
						"}" +
						"if (true/*!mNoRefresh*/) {" +
							"window.onscroll = function () {};" +
						"}" +
						"mCurrentOffset = window.pageYOffset; " +
						"mCurrentOffset += vElement != null ? vElement.getBoundingClientRect().top : 0; " +
						"window.scrollTo(0, mCurrentOffset); " +
						"snapToColumn(); " +
						"mCurrentOffset = window.pageYOffset; " +
						"if (!aStop) {" +
							"window.location='internal://topreference?' + aReference;" +
						"}" +
						"if (true/*!mNoRefresh*/) {" +
							"/*window.onscroll = scrolling;*/" +
						"}" +
						"/*if (aHighlight) {" +
							"highlightSelection(aReference);" +
						"}*/" +
					"} /*END scrollToReference*/  ");
					
				// Always reports the new top reference, because it passes aStop as false.
				result.append("function scrollToReference(aReference, aHighlight) {" +
						"scrollToReferenceSafely(aReference, aHighlight, false);" +
					"}");
					
				if (navMode >= 3) {
					// Records where a touch starts and whether the page was then at its very top
					// or bottom, for respondToTouchEnd.
					result.append(
							"function onTouchStart(aEvent) {" +
								"mTouchStartX = aEvent.changedTouches[0].screenX; " +
								"mTouchStartY = aEvent.changedTouches[0].screenY; " +
						        "mTouchAtTop = document.body.scrollTop == 0;" +
						        "mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;" +	
							"}");
								
					// Clears mTouchEndWorkAround and passes the end point of the touch to
					// respondToTouchEnd.
					result.append(
					        "function onTouchEnd(aEvent) {" +
					        	"mTouchEndWorkAround = false; " + 
								"var vTouchEndX = aEvent.changedTouches[0].screenX; " +
								"var vTouchEndY = aEvent.changedTouches[0].screenY; " +
								"respondToTouchEnd(vTouchEndX, vTouchEndY);" +
							"}");
								
					// A touch ending within 96 px vertically of its start counts as horizontal.
					// With a sensitivity of 80, a start x of 300 and an end x of 200 page forward.
					// An end x of 400 pages back, and smaller moves only report the top verse.
					if (swipeSensitivity > 0) {
						result.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
								"if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {" +
									"if (aTouchEndX < mTouchStartX - " + swipeSensitivity + ") {" +
										"window.location='internal://pageforward';" +
									"} else if (aTouchEndX > mTouchStartX + " + swipeSensitivity + ") {" +
										"window.location='internal://pageback';" +
							    	"} else {" +
							    		"findTopVerse();" +
							    	"}" +
							    "} else if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {" +
							    	"findTopVerse();/*window.location='internal://pageback';*/" +
							    "} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
							    	"findTopVerse();/*window.location='internal://pageforward';*/" +
							    "} else {" +
							    	"waitForScrollToStop(null); window.onscroll = waitForScrollToStop;" +
							    "} " +
							    "mTouchAtTop = false; " +
							    "mTouchAtBottom = false;" +
							"}");
					} else {
						// Without a positive sensitivity, there are no page turns: a touch end
						// only reports the top verse or waits for scrolling to stop.
						result.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
							    	"findTopVerse(); " +
									"if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {" +
										"findTopVerse();/*window.location='internal://pageback';*/" +
									"} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
										"findTopVerse();/*window.location='internal://pageforward';*/" +
								    "} else {" +
								    	"waitForScrollToStop(null); window.onscroll = waitForScrollToStop;" +
								    "} " +
								    "mTouchAtTop = false; " +
								    "mTouchAtBottom = false;" +
								"}");
					}

					// Listeners are attached at the global level, so a touch anywhere on the page
					// reaches these handlers.
					result.append("addEventListener('touchstart', onTouchStart);");
					
					result.append("addEventListener('touchend', onTouchEnd);");
				} else {
					
					// Runs 100 ms after a moving touch ends. If no scroll timer is pending, it
					// prefetches when the page is at its top or bottom and otherwise reports the
					// top verse.
					result.append("function checkNoFling() {" +
							"if (mTimeoutHandle === null) {" +
								"if (document.body.scrollTop == 0 || document.body.scrollHeight - document.body.scrollTop <= window.innerHeight) {" +
									"checkPrefetch();" +
								"} else {" +
									"findTopVerse();" +
								"}" +
							"}" +
						"}");
					
					// Cancels any pending findTopVerse timer, so a new touch does not report a
					// stale position.
					result.append("function onTouchStart(aEvent) { " +
							"mScrolledAfterTouch = false; " +
							"if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {" +
								"clearTimeout(mTimeoutHandle); " +
								"mTimeoutHandle = null; " +
							"}" +
						"}");
					
					// Once any touch move has set mTouchMoved, each touch end hooks
					// waitForScrollToStop to scrolling and schedules checkNoFling.
					result.append("function onTouchEnd(aEvent) { " +
							"if (mTouchMoved) {" +
								"window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 100); " +
							"} " +
						"}");
					
					result.append("function onTouchMove(aEvent) { " +
							"mTouchMoved = true; " +
						"}");
					
					result.append("addEventListener('touchstart', onTouchStart);");
					result.append("addEventListener('touchend', onTouchEnd);");
					result.append("addEventListener('touchmove', onTouchMove);");
					result.append("addEventListener('touchcancel', findTopVerse);");
				}
				
				// With a verse set, onload scrolls to it with aStop true, so the initial jump
				// reports no topreference. NavMode 2 also asks for leading content.
				if (passage.getVerse() > 0) {
					if (navMode >= 3) {
						// In NavMode 3 and up, the main content div is opened only when
						// addMilestones is true.
						result.append("window.onload = function() {" +
								"scrollToReferenceSafely('" + passage.getBookId() + ":" + passage.getDivision() + ":" + passage.getBook() + ":" + passage.getChapter() + ":" + passage.getVerse() + "', true, true);" +
							"} </script></head><body>" +
							 (addMilestones ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					} else {
						
						result.append("window.onload = function() {" +
								"scrollToReferenceSafely('" + passage.getBookId() + ":" + passage.getDivision() + ":" + passage.getBook() + ":" + passage.getChapter() + ":" + passage.getVerse() + "', true, true); " +
								"/*window.onscroll = scrolling;*/ " +
								"window.location='internal://prefetch?leading';" +
							"} </script></head><body><div id=\"main\" class=\"contentdiv\">");
					}
				} else {
					// With verse 0 there is no scroll target, so onload does nothing.
					result.append("window.onload = function() {" +
							"/*window.onscroll = scrolling;*/" +
						"} </script></head><body><div id=\"main\" class=\"contentdiv\">");
				}
			} else {
				// Column width is width/3 when paginated and width-10 otherwise. Because width is
				// an int, 1000 gives 333 px columns when paginated and 990.0 px otherwise.
				result.append("body, table {" +
					"color: #" + String.format("%06x", textColour) + ";" +
				    "background-color: #" + String.format("%06x", backgroundColour) + ";" +
				    "font: " + fontSize + "px \"" +
				    fontFace + "\", sans-serif;" +
		            "-webkit-column-width: " + (paginated ? (width / 3) :
	            			(width - (float)10.0)) + "px;" +
		            "-webkit-column-gap: 10px;" +
		            "-webkit-transition: -webkit-transform 250ms; " +
			    "}" +
			    " #leading, #main, #following {-webkit-column-break-after: always}" +
			    " a:link {color: #" + String.format("%06x", verseNumberColour) + ";" +
			      "text-decoration: none;" +
			      "font-weight: bold;}" +
			    " a:visited {color: #" + String.format("%06x", verseNumberColour) + "} " +
		        " a.verseselector {-webkit-touch-callout: none;} " +
		        " span.versespan {-webkit-column-break-inside: avoid;}" +
				" span.searchterm {color: #" + String.format("%06x", searchHighlightColour) + "}");
				
				if (showWordsOfChrist) {
					result.append(" span.wordsofchrist {color: #" + String.format("%06x", wordsOfChristColour) + "}");
				}
				
				// The summary link rule is always written in the column layout, unlike span.link,
				// which depends on linkMode.
				result.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", linkColour) + "}");
				
				switch (linkMode) {
				case 1:
					result.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", linkColour) + "}");
					break;
				case 2:
					result.append(" span.link {color: #" + String.format("%06x", linkColour) + " vertical-align: super; font-size: 75%%}");
					break;
				}
				
				// A smaller set of globals than the vertical layout: no swipe state is kept here.
				result.append("</style><script type=\"text/javascript\">"+ 
							  "var mLastFollowing = ''; " +
							  "var mLastLeading = ''; " +
							  "/*var mNoRefresh = false;*/ " +
							  "var mLastOffset = 0; " +
							  "var mCurrentOffset = 0; " +
							  "var mTimeoutHandle = null; " +
							  "var mTouchMoved = false;");
				
				result.append("function waitForScrollToStop(aEvent) {" +
								"if (mTimeoutHandle !== null) {" +
									"clearTimeout(mTimeoutHandle);" +
								"}" +
								"mTimeoutHandle = setTimeout(findTopVerse, 100);" +
								
							"}");
				
				// Horizontal variant: picks the first verseselector link whose left edge is on
				// screen. If that edge is more than 250 px in, the link before it is reported
				// instead.
				result.append("function findTopVerse() {" +
						  	"var vTopElement = null; " +
						  	"var vLinkElements = document.getElementsByClassName('verseselector'); " +
						  	"for (i = 0; i < vLinkElements.length && vTopElement == null; i++) { " +
								"if (vLinkElements[i].getBoundingClientRect().left >= 0) { " +
									"if (vLinkElements[i].getBoundingClientRect().left > 250) { " +
										"vTopElement = vLinkElements[i - 1] " +
									"} else { " +
										"vTopElement = vLinkElements[i] " +
									"} " +
								"} " +
					        "} " +
					        "if (vTopElement == null && vLinkElements.length > 0) { " +
								"vTopElement = vLinkElements[vLinkElements.length - 1]; " +
							"} " +
							"if (vTopElement != null) { " +
					        	"var vHref = vTopElement.getAttribute('href'); " +
								"/*setTimeout(checkPrefetch, 50);*/" +
								"window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1); " +
							"} else { " +
								"/*alert('top verse is null');*/ " +
								"/*mNoRefresh = false; window.onscroll = scrolling;*/ " +
					        "} " +
					    "} /*END findTopVerse*/");
						
				// Steps mCurrentOffset one column at a time until it reaches pageXOffset, or comes
				// within 8 px of it when moving back, then scrolls there. With width 801 and
				// pagination on, each step is 801/2 - 3.0 = 397.0.
				result.append("function snapToColumn() {" +
						"if (window.pageXOffset != mCurrentOffset) {" +
							"if (window.pageXOffset > mCurrentOffset - 8) {" +
								"while (mCurrentOffset < window.pageXOffset) { " +
									"mCurrentOffset += " + (paginated ? ((width / 2) - (float)3.0) : (width - (float)6.0)) + ";" +
								"}" +
							"} else {" +
					            "while (mCurrentOffset - 8 > window.pageXOffset) { " +
					            	"mCurrentOffset -= " + (paginated ? ((width / 2) - (float)3.0) : (width - (float)6.0)) + ";" +
					            "}" +
							"}" +
							"window.scrollTo(mCurrentOffset, 0); " +
							"findTopVerse();" +
						"} else {" +
							"/*window.onscroll = scrolling;*/ " +
						"}" +
					"} /*END snapToColumn*/");
				
				// Same prefetch rule as the vertical layout, but it measures left edges and
				// pageXOffset, and uses 250 px inclusive for following content.
				result.append("function checkPrefetch() {" +
			            	"if (true/*!mNoRefresh*/) {" +
			            		"var vMainOffset = document.getElementById('main').getBoundingClientRect().left; " +
								"var vFollowingDiv = document.getElementById('following'); " +
								"var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left); " +
								"/*alert('offsets ' + vMainOffset + ' ' + vFollowingOffset + ' ' + window.pageXOffset + ' ' + mLastOffset);*/ " +
				                "if (vFollowingOffset <= 250 && window.pageXOffset >= mLastOffset) { " +
				                	"/*mNoRefresh = true;*/ " +
				                	"window.location='internal://prefetch?following&' + mLastFollowing; " +
				                "} else if (vMainOffset > 100 && window.pageXOffset <= mLastOffset) { " +
				                	"/*mNoRefresh = true; */" +
				                	"window.location='internal://prefetch?leading&' + mLastLeading; " +
				                "}" +
				                "mLastOffset = mCurrentOffset;" +
				                "if (true/*!mNoRefresh*/) {" +
				                	"/*window.onscroll = scrolling;*/" +
				                "}" +
				            "}" +
				        "} /*END checkPrefetch*/");
					
				result.append("function selectVerse(aId) {" +
							"document.getElementById(aId).style.color = '#" + String.format("%06x", selectedVerseNumberColour) + "';" +
					    "} /*END selectVerse*/");
						
				result.append("function deselectVerse(aId) {" +
						"document.getElementById(aId).style.color = '#" + String.format("%06x", verseNumberColour) + "';" +
					"} /*END deselectVerrse*/");
					
				// Moves by a full width, or half a width when paginated, until the target's left
				// edge lies between 8 and 100 px. The sentinels 9 and 99 cannot equal a left value
				// that passes the loop tests, so each loop's first step always runs. Later steps
				// stop once the left edge no longer changes, because the scroll limit has been
				// hit.
				result.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {" +
					"try {" +
						  "var vElement = document.getElementById(\"verseselector:\" + aReference);" +
						  "if (vElement == null) {" +
							  "vElement = document.getElementById(aReference);" +
						  "}" +
						  "if (vElement != null && typeof vElement != 'undefined') { " +
							  "window.onscroll = function () {};" +
							  "var vElementLastLeft = 9;" +
							  "while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {" +
							      "vElementLastLeft = vElement.getBoundingClientRect().left;" +
							      "mCurrentOffset -= " + (paginated ? (width / 2) : width) + ";" +
							      "window.scrollTo(mCurrentOffset, 0);" +
							  "}" +
							  
							  "vElementLastLeft = 99;" +
						      "while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {" +
						          "vElementLastLeft = vElement.getBoundingClientRect().left;" +
						          "mCurrentOffset += " + (paginated ? (width / 2) : width) + ";" +
						          "window.scrollTo(mCurrentOffset, 0);" +
						      "}" +
						      "/*snapToColumn();*/ " +
						      "mCurrentOffset = window.pageXOffset; " +
						      "/*window.onscroll = scrolling;*/" +
						  "} " +
						  "if (aHighlight) { " +
						      "highlightSelection(aReference); " +
						  "} " +
						  "if (!aStop) {" +
							  "window.location='internal://topreference?' + aReference;" +
						  "}" +
					"} catch (err) {" +
						"console.log(err.message);" +
					"}" +
						  "} /*END scrollToReference*/");
				
				result.append("function scrollToReference(aReference, aHighlight) {" +
					    "scrollToReferenceSafely(aReference, aHighlight, false);" +
					"}");
				
				// In columns, a settled touch always just reports the top verse; there is no edge
				// prefetch as in NavMode 2.
				result.append("function checkNoFling() {" +
						"if (mTimeoutHandle === null) {" +
							"findTopVerse();" +
						"}" +
					"}");
				
				result.append("function onTouchStart(aEvent) { " +
						"mScrolledAfterTouch = false; " +
						"if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {" +
							"clearTimeout(mTimeoutHandle); " +
							"mTimeoutHandle = null; " +
						"}" +
					"}");
				
				result.append("function onTouchEnd(aEvent) { " +
						"if (mTouchMoved) {" +
							"window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 100); " +
						"} " +
					"}");
				
				result.append("function onTouchMove(aEvent) { " +
						"mTouchMoved = true; " +
					"}");
				
				result.append("addEventListener('touchstart', onTouchStart);");
				result.append("addEventListener('touchend', onTouchEnd);");
				result.append("addEventListener('touchmove', onTouchMove);");
				result.append("addEventListener('touchcancel', findTopVerse);");
				
				// The initial scroll passes aStop true, so it reports no topreference, and then
				// requests leading content.
				if (passage.getVerse() > 0) {				
					result.append("window.onload=function () {" +
									"scrollToReferenceSafely(\'" + passage.getBookId() + ":" + passage.getDivision() + ":" + passage.getBook() + ":" + passage.getChapter() + ":" + passage.getVerse() + "\', " +
								"true, true); " +
								"/*window.onscroll = scrolling;*/ " +
								"window.location='internal://prefetch?leading';" +
							"}</script></head><body><div id=\"main\" class=\"contentdiv\">");
				} else {
					result.append("window.onload=function () {" +
									"/*window.onscroll = scrolling;*/" +
							"}</script></head><body><div id=\"main\" class=\"contentdiv\">");
				}
			}
		}
		
		// Works on copies, so stepping through verses leaves the caller's passage alone. moving is
		// one verse past the start and marks where the loop stops. For example, 1:1:1:5 gives
		// 1:1:1:6, so when resolving keeps those numbers, only verse 5 is rendered.
		Passage reference = passage.copy();
		Passage moving = passage.copy();
		nextVerse(moving);
		
		// Resolved after moving was derived, so the stop point comes from the unresolved
		// coordinates.
		reference = resolvePassage(reference);
		
		// A division or book of 0 restarts at 1:1:1:1 and stores that as the current passage
		// through applyRef.
		if (reference.getDivision() == 0 || reference.getBook() == 0) {
			reference.setDivision(1);
			reference.setBook(1);
			reference.setChapter(1);
			reference.setVerse(1);
			
			setCurrentPassage(reference);
		}
				
		// The outer loop walks verses and the inner loop walks books, so each verse shows all
		// books together before the next verse starts.
		do {
			for (BaseBook book : books) {
				// While isAllowed is true for splitVersionName, a book contributes nothing, not
				// even its rule.
				if (!isAllowed(splitVersionName)) {
					// Each book maps the reference into its own numbering. Out-of-range results
					// get a jump header and a "No passage for selected reference." span instead of
					// text.
					Passage bookReference = book.getLastPassage(reference);
					if (book.isInRange(bookReference) && !isAllowed(splitVersionName)) {		
						// The font is chosen per book: an IsHebrew flag of "1" gives
						// right-aligned, right-to-left SILEOT text. A Greek flag, or a title
						// containing Greek, Graece or Septuagint, gives SBL_grk, and any other
						// book gets a plain span.
						if (book.normalizeName("IsHebrew").equals("1")) {
							result.append("<strong><span class=\"jump\" onclick=\"window.location='internal://jump?" + book.getBookId() + ":" + bookReference.getDivision() + ":" + bookReference.getBook() + ":" + bookReference.getChapter() + ":" + bookReference.getVerse() + ":" + aMainRef+"'\">" +
									       book.getBookInfo().getShortTitle() +
									  "</span></strong>" +
									  "<div style=\"clear: both; text-align: right;\"><span dir=\"rtl\" style=\"font-family: SILEOT\">" + 
									  book.formatPassageFull(bookReference, aMainRef, width, height, false, isNumber, aFind, false, true, splitVersionName) +
									  "</span></div>");
						} else if ("1".equals(book.normalizeName("IsGreek")) ||
								book.normalizeName("Title").indexOf("Greek") >= 0 ||
								(book.normalizeName("Title").indexOf("Graece") >= 0 ||
								book.normalizeName("Title").indexOf("Septuagint") >= 0)) {
							result.append("<strong><span class=\"jump\" onclick=\"window.location='internal://jump?" + book.getBookId() + ":" + bookReference.getDivision() + ":" + bookReference.getBook() + ":" + bookReference.getChapter() + ":" + bookReference.getVerse() + ":" + aMainRef+"'\">" +
						       book.getBookInfo().getShortTitle() +
						  "</span></strong>" + 
						  "<div style=\"clear: both;\"><span style=\"font-family: SBL_grk\">" + 
						  book.formatPassageFull(bookReference, aMainRef, width, height, false, isNumber, aFind, false, true, splitVersionName) +
						  "</span></div>");
						} else {
							result.append("<strong><span class=\"jump\" onclick=\"window.location='internal://jump?" + book.getBookId() + ":" + bookReference.getDivision() + ":" + bookReference.getBook() + ":" + bookReference.getChapter() + ":" + bookReference.getVerse() + ":" + aMainRef+"'\">" +
						       book.getBookInfo().getShortTitle() +
						  "</span></strong>" + 
						  "<div style=\"clear: both;\"><span>" + 
						  book.formatPassageFull(bookReference, aMainRef, width, height, false, isNumber, aFind, false, true, splitVersionName) +
						  "</span></div>");
						}
					} else {
						//book may be missing a book or some other placehold
						result.append("<strong><span class=\"jump\" onclick=\"window.location='internal://jump?" + book.getBookId() + ":" + reference.getDivision() + ":" + reference.getBook() + ":" + reference.getChapter() + ":" + reference.getVerse() + ":" + aMainRef+"'\">" +
					       book.getBookInfo().getShortTitle() +
					   "</span></strong>" + 
					   "<br/><a name=\"" + book.getBookId() + ":" + reference.getDivision() + ":" + reference.getBook() + ":" + reference.getChapter() + ":" + reference.getVerse() + "\"/>" +
					   "<a id=\"verseselector:" + book.getBookId() + ":" + reference.getDivision() + ":" + 
							reference.getBook() + ":" + reference.getChapter() + ":" + reference.getVerse() + 
							"\" class=\"verseselector\" href=\"internal://verseclick?kjv:" + reference.getDivision() + ":" +
							reference.getBook() + ":" + reference.getChapter() + ":" + reference.getVerse() + "\"></a>" + 
					   "<span class=\"versespan\" id=\"" + book.getBookId() + ":" + reference.getDivision() + ":" + 
							reference.getBook() + ":" + reference.getChapter() + ":" + reference.getVerse() + "\">" +
							"No passage for selected reference." + "</span>");
					}
					
					// One rule separates consecutive book blocks.
					result.append("<hr/>");
				}
			}
			// Uses this class's nextVerse, so stepping follows the primary book's counts, not each
			// member book's.
			nextVerse(reference);
		} while (!(reference.getDivision() == moving.getDivision() &&
				reference.getBook() == moving.getBook() &&
				reference.getChapter() == moving.getChapter() &&
				reference.getVerse() == moving.getVerse()) && 
				!isAllowed(splitVersionName));

		// A closing rule is added even without wrapFull, so fragments also end with it.
		result.append("<hr/>");
		if (wrapFull) {
			result.append("</div></body></html>");
		}
		
		// If isAllowed holds at the end, null is returned and removeFilter is skipped.
		if (isAllowed(splitVersionName)) {
			result = null;
		} else {
			removeFilter(splitVersionName);
		}
		
		return result == null ? null : result.toString();
	}

	@Override
	public String lookupVerse(String aRef, int aVerse) {
		return primaryBook.lookupVerse(aRef, aVerse);
	}

	/**
	 * Only updates this object's own current passage through the superclass; the member books are
	 * not moved.
	 */
	@Override
	public void setCurrentPassage(Passage passage) {
		applyRef(passage); 
	}

	/**
	 * Like the other one-line overrides here, this answers from the primary book alone, so names
	 * and counts never reflect the other loaded books.
	 */
	@Override
	public String[] getBookNamesInSection(int aRef) {
		return primaryBook.getBookNamesInSection(aRef);
	}

	@Override
	public Book getBookInfo() {
		return Book.getParallelBook();
	}

	@Override
	public String getDivisionName(int aRef) {
		return primaryBook.getDivisionName(aRef);
	}

	@Override
	public String getBookShortName(int aRef, int aBook) {
		return primaryBook.getBookShortName(aRef, aBook);
	}

	/**
	 * True as soon as any loaded book accepts the passage, and false when books is empty.
	 */
	@Override
	public boolean isInRange(Passage passage) {
		int i = 0;
		boolean result = false;
		while (i < books.length && !result) {
			result = books[i++].isInRange(passage);
		}
		
		return result;
	}

	@Override
	public int getBookCount(int aRef) {
		return primaryBook.getBookCount(aRef);
	}

	@Override
	public int getChapterCount(int aRef, int aBook) {
		return primaryBook.getChapterCount(aRef, aBook);
	}

	/**
	 * The reference is mapped through the primary book. If no short name comes back, the caller's
	 * ref is reset to 1:1:1:1 and tried again. For example, short name "Gen", chapter 3 and verse
	 * 16 give "Gen 3:16".
	 */
	@Override
	public String formatReference(Passage ref) {
		String result;
		
		if (primaryBook != null) {
			Passage clone = primaryBook.getLastPassage(ref);
			String bookTitle = primaryBook.getBookShortName(clone.getDivision(), clone.getBook());
			if (bookTitle == null) {
				ref.setDivision(1);
				ref.setBook(1);
				ref.setChapter(1);
				ref.setVerse(1);
				clone = primaryBook.getLastPassage(ref);
				bookTitle = primaryBook.getBookShortName(clone.getDivision(), clone.getBook());
			}
			result = bookTitle + " " + clone.getChapter() + ":" + clone.getVerse();
		} else {
			result = "Parallel: No passage for selected reference";
		}
		
		return result;
	}

	@Override
	public Passage resolvePassage(Passage ref) {
		BaseBook book = null;
		if (ref != null) {
			// The parallel id is swapped for the primary book's id before the factory lookup.
			if ("_parallel_".equals(ref.getBookId())) {
				book = BookFactory.getInstance().getBook(primaryBook.getBookId());
			} else {
				book = BookFactory.getInstance().getBook(ref.getBookId());
			}
		}
		
		// A book whose kind is "ParallelBook" is not asked to resolve, and the primary book is
		// used instead. With no loaded books, ref comes back as it was.
		if (book != null && !book.getBookInfo().getKind().equals("ParallelBook")) {
			return book.resolvePassage(ref); 
		} else if (books.length > 0) {
			return primaryBook.resolvePassage(ref);
		} else {
			return ref;
		}
	}

	@Override
	public String normalizeName(String name) {
		return primaryBook.normalizeName(name);
	}

	@Override
	public Passage getLastPassage(Passage ref) {
		// With no loaded books, the reference is returned as given rather than mapped.
		if (books.length > 0) {
			return primaryBook.getLastPassage(ref);
		} else {
			return ref;
		}
	}

	@Override
	public Passage parsePassage(String aPassage) {
		return primaryBook.parsePassage(aPassage);
	}

	/**
	 * True when aRef equals the id of any loaded book. The scan stops at the first match.
	 */
	public boolean markWordsOfChrist(String aRef) {
		boolean result = false;
		for (int i = 0; i < books.length && !result; i++) {
			result = books[i].getBookId().equals(aRef);
		}
		return result;
	}

	@Override
	public int[] getVerseCounts() {
		return primaryBook.getVerseCounts();
	}
	
	/**
	 * Calls the superclass directly, which skips this class's setCurrentPassage override; that
	 * override itself routes here.
	 */
	public void applyRef(Passage ref) {
		super.setCurrentPassage(ref);
	}

	@Override
	public String[] getSectionNames() {
		return primaryBook.getSectionNames();
	}

	/**
	 * Rolls over from verse to chapter, book and division using the primary book's counts. Verse
	 * 31 of a 31-verse chapter 1 in a 50-chapter book becomes chapter 2, verse 1. The final verse
	 * of the last division is left unchanged.
	 */
	public void nextVerse(Passage passage) {
		if (passage.getVerse() < verseCount(passage.getDivision(), passage.getBook(), passage.getChapter())) {
			passage.setVerse(passage.getVerse() + 1);
		} else if (passage.getChapter() < getChapterCount(passage.getDivision(), passage.getBook())) {
			passage.setChapter(passage.getChapter() + 1);
			passage.setVerse(1);
		} else if (passage.getBook() < getBookCount(passage.getDivision())) {
			passage.setBook(passage.getBook() + 1);
			passage.setChapter(1);
			passage.setVerse(1);
		} else if (passage.getDivision() < getDivisionCount()) {
			passage.setDivision(passage.getDivision() + 1);
			passage.setBook(1);
			passage.setChapter(1);
			passage.setVerse(1);
		}
	}

	@Override
	public String[] getTitles() {
		return primaryBook.getTitles();
	}

	@Override
	public int getDivisionCount() {
		return primaryBook.getDivisionCount();
	}

	/**
	 * The mirror of nextVerse: stepping back from verse 1 lands on the last verse of the previous
	 * chapter, book or division. At 1:1:1:1, nothing changes.
	 */
	public void previousVerse(Passage passage) {
		if (passage.getVerse() > 1) {
			passage.setVerse(passage.getVerse() - 1);
		} else if (passage.getChapter() > 1) {
			passage.setChapter(passage.getChapter() - 1);
			passage.setVerse(verseCount(passage.getDivision(), passage.getBook(), passage.getChapter()));
		} else if (passage.getBook() > 1) {
			passage.setBook(passage.getBook() - 1);
			passage.setChapter(getChapterCount(passage.getDivision(), passage.getBook()));
			passage.setVerse(verseCount(passage.getDivision(), passage.getBook(), passage.getChapter()));
		} else if (passage.getDivision() > 1) {
			passage.setDivision(passage.getDivision() - 1);
			passage.setBook(getBookCount(passage.getDivision()));
			passage.setChapter(getChapterCount(passage.getDivision(), passage.getBook()));
			passage.setVerse(verseCount(passage.getDivision(), passage.getBook(), passage.getChapter()));
		}
	}
	
	@Override
	public void close() {
		// Closes every loaded book and ignores each failure, so one bad close does not stop the
		// rest. primaryBook is closed here only if it is also in books.
		if (books != null && books.length > 0) {
			for (int i = 0; i < books.length; i++) {
				if (books[i] != null) {
					try {
						books[i].close();
					} catch (Exception ex) {
						//doing our best here to manually close all of the parallel Bibles
					}
				}
			}
		}
	}
}
