/*
 * Serves a Bible module stored in an SQLite database. It answers navigation questions: division,
 * book, chapter and verse counts, names, and mapping references to and from base coordinates
 * through the Mapping table. It runs reference, Strong's-label and text searches, and renders a
 * chapter into an HTML page with CSS and scrolling script for an embedded web view.
 * formatPassageFull is the central path: it reads display preferences, emits the page head, then
 * walks the chapter's Content rows, expanding inline markers and joining per-word footnotes, cross
 * references, concordance entries and personal highlights from the private helpers. Several
 * lookups modify and return the inherited current passage object, so callers see those changes.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.obtevio.cadrebible.data.ConcordanceEntry;
import com.obtevio.cadrebible.data.CrossReference;
import com.obtevio.cadrebible.a.HighlightData;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.dictionary.ui.SqliteBibleDatabase;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on inherited members not declared here: getDatabase, the current passage, the book id,
 * filters polled through isAllowed, countQuery and the study-note clause and arguments.
 */
public class SqliteBible extends BaseBook {
	/**
	 * Cleared for the rest of this object's life once a StudyNote query or its cursor close
	 * throws; after that hasStudyNotes returns false without touching the database.
	 */
	private boolean studyNotesSupported = true;

	public SqliteBible(String aBookId) throws InstantiationException {
		super(aBookId);
		// formatPassageFull later adopts the first requested passage as current if this reference
		// still has chapter or verse 0.
		setCurrentPassage(new NarrativeReference("Other", aBookId));
	}
	
	/**
	 * Loads the Footnote rows of one verse, grouped by word number. Columns are copied into
	 * HighlightData setters by position: the Word column goes through setSize and is read back as
	 * the map key, so a row with Word 3 lands under "3", while Label and Footnote go to label and
	 * note. Rows arrive sorted by Word, so each list keeps database order. Returns an empty map
	 * when the verse has no rows or the cursor is null.
	 */
	private Map<String, ArrayList<HighlightData>> getFootnotes(NarrativeReference aReference) {
		Map<String, ArrayList<HighlightData>> vResult = new HashMap<String, ArrayList<HighlightData>>();
		// Selection arguments are bound as strings, so the numeric coordinates are converted with
		// + "".
		String[] vArguments = {aReference.getDivision() + "", aReference.getBook() + "", aReference.getChapter() + "", aReference.getVerse() + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label, Footnote FROM Footnote WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word", vArguments);
		if (vCursor != null) {
			while (vCursor.moveToNext()) {
				HighlightData vHighlightData = new HighlightData();
				vHighlightData.setStart(vCursor.getInt(0));
				vHighlightData.setEnd(vCursor.getInt(1));
				vHighlightData.setColor(vCursor.getInt(2));
				vHighlightData.setRow(vCursor.getInt(3));
				vHighlightData.setSize(vCursor.getInt(4));
				vHighlightData.setLabel(vCursor.getString(5));
				vHighlightData.setNote(vCursor.getString(6));
				String vWord = vHighlightData.getSize() + "";
				ArrayList<HighlightData> vKeywords = vResult.get(vWord);
				if (vKeywords == null) {
					vKeywords = new ArrayList<HighlightData>();
				}
				vKeywords.add(vHighlightData);
				// put is repeated for every row; it changes nothing for a list already stored and
				// is required the first time a word number is seen.
				vResult.put(vWord, vKeywords);
			}
			vCursor.close();
		}
		return vResult;
	}
	
	/**
	 * Reports whether at least one StudyNote row covers the reference, counting rows that match
	 * the inherited STUDY_NOTE_COVERS clause with the arguments from studyNoteArguments. The
	 * result decides whether a dagger link follows a verse in link modes.
	 */
	private boolean hasStudyNotes(NarrativeReference aReference) {
		boolean vResult = false;
		if (studyNotesSupported) {
			String[] vArguments = studyNoteArguments(aReference);
			Cursor vCursor;
			try {
				vCursor = getDatabase().rawQuery("SELECT count(*) FROM StudyNote WHERE " + STUDY_NOTE_COVERS, vArguments);
				if (vCursor == null) {
					return false;
				}
				if (vCursor.moveToFirst()) {
					vResult = vCursor.getInt(0) > 0;
				}
			} catch (Exception e) {
				// Stop looking for study notes after a failed query
				studyNotesSupported = false;
				return false;
			}
			// The close sits in its own try so a failure there still disables later lookups but
			// keeps the count result already read.
			try {
				vCursor.close();
			} catch (Exception e) {
				studyNotesSupported = false;
			}
		}
		return vResult;
	}
	
	/**
	 * Loads one verse's CrossReference rows into a two-level map: word number as a string, then
	 * label, then the targets in Word order. For example two rows for word 4 labelled "a" give
	 * {"4": {"a": [first, second]}}. Link mode 2 renders one superscript link per label group;
	 * link mode 1 flattens every group into crossref parameters of one multilink URL.
	 */
	private Map<String, Map<String, ArrayList<CrossReference>>> getCrossReferences(NarrativeReference aReference) {
		Map<String, Map<String, ArrayList<CrossReference>>> vResult = new HashMap<String, Map<String, ArrayList<CrossReference>>>();
		String[] vArguments = {aReference.getDivision() + "", aReference.getBook() + "", aReference.getChapter() + "", aReference.getVerse() + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label, CrossRefDb, CrossRefDivision, CrossRefBook, CrossRefChapter, CrossRefVerse, CrossRefEndVerse FROM CrossReference WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word", vArguments);
		if (vCursor != null) {
			while (vCursor.moveToNext()) {
				CrossReference vCrossReference = new CrossReference();
				vCrossReference.setDivision(vCursor.getInt(0));
				vCrossReference.setBook(vCursor.getInt(1));
				vCrossReference.setChapter(vCursor.getInt(2));
				vCrossReference.setVerse(vCursor.getInt(3));
				vCrossReference.setWord(vCursor.getInt(4));
				vCrossReference.setLabel(vCursor.getString(5));
				vCrossReference.setCrossRefDb(vCursor.getString(6));
				vCrossReference.setCrossRefDivision(vCursor.getInt(7));
				vCrossReference.setCrossRefBook(vCursor.getInt(8));
				vCrossReference.setCrossRefChapter(vCursor.getInt(9));
				vCrossReference.setCrossRefVerse(vCursor.getInt(10));
				vCrossReference.setCrossRefEndVerse(vCursor.getInt(11));
				// An empty CrossRefDb means the target lives in this module, so this module's id
				// is substituted and the rendered parameters carry a module id to open.
				if (vCrossReference.getCrossRefDb().equals("")) {
					vCrossReference.setCrossRefDb(getBookId());
				}
				String vWord = vCrossReference.getWord() + "";
				Map<String, ArrayList<CrossReference>> vGroups = vResult.get(vWord);
				if (vGroups == null) {
					vGroups = new HashMap<String, ArrayList<CrossReference>>();
				}
				ArrayList<CrossReference> vReferences = vGroups.get(vCrossReference.getLabel());
				if (vReferences == null) {
					vReferences = new ArrayList<CrossReference>();
				}
				vReferences.add(vCrossReference);
				vGroups.put(vCrossReference.getLabel(), vReferences);
				vResult.put(vWord, vGroups);
			}
			vCursor.close();
		}
		return vResult;
	}
	
	/**
	 * Wraps runs marked by vertical bars in wordsofchrist spans; used only when no link mode
	 * rebuilds the words itself. Words are split on single spaces; a word starting with | while
	 * outside a run opens the span, a word ending with | while inside closes it. Example: "said
	 * |Follow me|" becomes "said <span class="wordsofchrist">Follow me</span> ". Every word is
	 * followed by a space, so the result always ends with one. A lone "|" becomes an empty word
	 * that carries only the opening tag.
	 */
	private String markWordsOfChrist(String aString) {
		List<String> vWords = Arrays.asList(aString.split(" "));
		String vPrefix = "";
		String vSuffix = "";
		boolean vInWordsOfChrist = false;
		for (int i = 0; i < vWords.size(); i++) {
			vPrefix = "";
			// Both reset for every word, so a tag is only attached to the word that carried the
			// bar.
			vSuffix = vPrefix;
			if (vWords.get(i).startsWith("|") && !vInWordsOfChrist) {
				vInWordsOfChrist = true;
				if (vWords.get(i).length() > 1) {
					vWords.set(i, vWords.get(i).substring(1));
					vPrefix = "<span class=\"wordsofchrist\">";
				} else {
					vWords.set(i, "");
					vPrefix = "<span class=\"wordsofchrist\">";
				}
			}
			// Tested after the opening check so a single word such as "|Amen|" opens and closes
			// its own span.
			if (vWords.get(i).endsWith("|") && vInWordsOfChrist) {
				vInWordsOfChrist = false;
				vSuffix = "</span>";
				vWords.set(i, vWords.get(i).substring(0, vWords.get(i).length() - 1));
			}
			vWords.set(i, vPrefix + vWords.get(i) + vSuffix);
		}
		StringBuilder vResult = new StringBuilder();
		for (String vWord : vWords) {
			vResult.append(vWord);
			vResult.append(" ");
		}
		return vResult.toString();
	}

	@Override
	public int verseCount(int aDivision, int aBook, int aChapter) {
		int vResult = 0;
		String vDivision = aDivision + "";
		String vBook = aBook + "";
		String vChapter = aChapter + "";
		String[] vArguments = {vDivision, vBook, vChapter};
		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Verse) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getInt(0);
			}
			vCursor.close();
		}
		return vResult;
	}

	@Override
	public QueryResult search(String aSearchString, int aMaxResult, int aPage) {
		ArrayList<Passage> vResult = new ArrayList<Passage>();
		SharedPreferences vSettings = Utils.getPreferences();
		// Each preference falls back to the application default from Utils when no value has been
		// stored yet.
		boolean vCaseSensitive = vSettings.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive")); 
		boolean vWholeWord = vSettings.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords")); 
		int vSearchType = vSettings.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
		int vSearchStrongs = vSettings.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs")); 
		// Comma-separated names; each one may be a section, a division title or a single book,
		// resolved by the section filter further down.
		String vSections = vSettings.getString("SearchSections", Utils.getStringSetting("SearchSections"));
		String[] vSectionArray = null;
		if (vSections != null && vSections.length() > 0) {
			vSectionArray = vSections.split(",");
		}
		
		Locale vLocale;
		// The Definition property IsHebrew selects the locale used when lower-casing terms for
		// whole-word matching; any other value uses English rules.
		if (normalizeName("IsHebrew").equals("1")) {
			vLocale = new Locale("he");
		} else {
			vLocale = Locale.ENGLISH;
		}

		// Build our search query
		String[] vSearch;
		String vQuery = "";
		// Cleared by the reference and Strong's branches so the text-search switch below is
		// skipped.
		boolean vRewriteString = true;
		
		// Escape quotes so the search terms stay inside their SQL literals
		aSearchString = aSearchString.replace("'", "''");
		
		// First, check if this is a bible reference
		Pattern vBiblePattern = Pattern.compile("[1-9A-Za-z]{2,} [0-9]{1,}:[0-9]{1,}[-,]{0,1}[0-9]{0,}");
		// The pattern needs two or more letters or digits, a space, chapter:verse and optionally
		// one - or , followed by a second verse number; the loop below handles every match in the
		// string.
		Matcher vMatcher = vBiblePattern.matcher(aSearchString);
		
		if (vMatcher.find()) {
			// This is a bible reference, so display the verses directly
			
			vQuery = "";
			// Each match adds one SELECT followed by UNION, so "Gen 1:1 John 3:16" returns both
			// verses. The typed name is a prefix test against Name, ShortName and ShortName with
			// its spaces removed.
			do {
				// Split the reference into book, chapter and verses
				vSearch = aSearchString.substring(vMatcher.start(), vMatcher.end()).split("[ :,-]");
				
				// Splitting on space, colon, comma or hyphen turns "John 3:16-18" into [John, 3,
				// 16, 18]; four parts select verses 16 to 18 with BETWEEN, while "John 3:16" gives
				// three parts and an equality test. A comma splits the same way, so "3:16,18" also
				// selects 16 through 18.
				if (vSearch.length > 3) {
					// Use verse range
					vQuery += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn ON bn.Division = c.Division AND bn.Book = c.Book WHERE (bn.Name LIKE '" + vSearch[0] + "%' OR bn.ShortName LIKE '" + vSearch[0] + "%' OR replace(bn.ShortName, ' ', '') LIKE '" + vSearch[0] + "%') AND c.Chapter = " + vSearch[1] + " AND c.Verse BETWEEN " + vSearch[2] + " AND " + vSearch[3] + " UNION ";
				} else {
					// Use single verse only
					vQuery += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn ON bn.Division = c.Division AND bn.Book = c.Book WHERE (bn.Name LIKE '" + vSearch[0] + "%' OR bn.ShortName LIKE '" + vSearch[0] + "%' OR replace(bn.ShortName, ' ', '') LIKE '" + vSearch[0] + "%') AND c.Chapter = " + vSearch[1] + " AND c.Verse = " + vSearch[2] + " UNION ";
				}
				
				vRewriteString = false;
				
			} while (vMatcher.find());
			
			// Drops the " UNION " appended after the last SELECT, which is exactly seven
			// characters long.
			vQuery = vQuery.substring(0, vQuery.length() - 7);
			
		} else if (vSearchStrongs > 0) {
			// A strongs search: simple SELECT
			String vDivisions = "";
			// SearchStrongs 1 or 2 limits the Concordance lookup to that division; any other
			// positive value searches divisions 1 and 2 together.
			if (vSearchStrongs == 1) {
				vDivisions = "1";
			} else if (vSearchStrongs == 2) {
				vDivisions = "2";
			} else {
				vDivisions = "1, 2";
			}
			// Turns space-separated labels into a quoted SQL list: "A1 B2" becomes 'A1','B2',
			// compared against the trimmed Label column.
			aSearchString = "'" + aSearchString.replaceAll(" ", "','") + "'";
			vQuery = "SELECT Division, Book, Chapter, Verse FROM Concordance WHERE Division IN (" + vDivisions + ") AND TRIM(Label) IN (" + aSearchString + ")";

			vRewriteString = false;
		}
		
		if (vRewriteString) {
			String vLike = "";
			String vWildcard = "";
			// Case-sensitive searches use GLOB with * wildcards, the others LIKE with %; wildcards
			// typed in the other style are converted so either form works in both modes.
			if (vCaseSensitive) {
				vLike = "GLOB";
				vWildcard = "*";
				aSearchString = aSearchString.replaceAll("[%]", "*");
			} else {
				vLike = "LIKE";
				vWildcard = "%";
				aSearchString = aSearchString.replaceAll("[*]", "%");
			}
			switch (vSearchType) {
			// Any-word search: each space-separated term becomes (VerseText LIKE '%term%') joined
			// by OR. With whole-word matching a GLOB is added that requires a non-letter character
			// directly before and after the term, lower-cased in the chosen locale when case does
			// not matter.
			case 0: // Any words (OR)
				StringBuilder vCondition = new StringBuilder();
				vSearch = aSearchString.split("[ ]");
				String vWordBoundary = "";
				for (String vItem : vSearch) {
					if (vWholeWord) {
						if (vCaseSensitive) {
							vWordBoundary = "AND VerseText GLOB '*[^A-Za-z]" + vItem.replaceAll("[%]", "*") + "[^A-Za-z]*'";
						} else {
							vWordBoundary = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + vItem.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
						}
					}
					vCondition.append("(VerseText " + vLike + " '" + vWildcard + vItem + vWildcard + "' " + vWordBoundary + ") OR ");
				}
				if (vCondition != null && vCondition.length() > 4) {
					// Removes the " OR " left after the last term, which is four characters.
					vCondition.setLength(vCondition.length() - 4);
				}
				vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vCondition;
				break;
			// All-words search: the same clause per term joined by AND; the final " AND " is five
			// characters and is trimmed below.
			case 1: // All words (AND)
				vCondition = new StringBuilder();
				vSearch = aSearchString.split("[ ]");
				vWordBoundary = "";
				for (String vItem : vSearch) {
					if (vWholeWord) {
						if (vCaseSensitive) {
							vWordBoundary = "AND VerseText GLOB '*[^A-Za-z]" + vItem.replaceAll("[%]", "*") + "[^A-Za-z]*'";
						} else {
							vWordBoundary = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + vItem.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
						}
					}
					vCondition.append("(VerseText " + vLike + " '" + vWildcard + vItem + vWildcard + "' " + vWordBoundary + ") AND ");
				}
				if (vCondition != null && vCondition.length() > 5) {
					vCondition.setLength(vCondition.length() - 5);
				}
				vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vCondition;
				break;
			// Exact phrase: the whole string is matched once against VerseText with its { and }
			// italic markers removed, so a phrase spanning italic words still matches.
			case 2: // Exact phrase
				vWordBoundary = "";
				if (vWholeWord) {
					if (vCaseSensitive) {
						vWordBoundary = "AND replace(replace(VerseText, '}', ''), '{', '') GLOB '*[^A-Za-z]" + aSearchString.replaceAll("[%]", "*") + "[^A-Za-z]*'";
					} else {
						vWordBoundary = "AND LOWER(replace(replace(VerseText, '}', ''), '{', '')) GLOB '*[^A-Za-z]" + aSearchString.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
					}
				}
				vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE replace(replace(VerseText, '}', ''), '{', '') " + vLike + " '" + vWildcard + aSearchString + vWildcard + "' " + vWordBoundary;
				break;
			case 3: // Advanced boolean logic (AND/OR)
				vCondition = new StringBuilder();
				// Advanced mode: AND/And and OR/Or surrounded by spaces are lower-cased, the
				// string is split on " or " into groups and each group on " and ". Spaces left
				// inside a term become wildcards, so "love one" matches love followed later by
				// one. "faith AND hope OR love" yields a condition shaped like ((faith) AND
				// (hope)) OR ((love)).
				vSearch = aSearchString.replaceAll(" (AND|And) ", " and ").replaceAll(" (OR|Or) ", " or ").split("( or )");
				vWordBoundary = "";
				for (String vOrItem : vSearch) {
					vCondition.append("(");
					String[] vSubItems = vOrItem.split("( and )");
					for (String vAndItem : vSubItems) {
						if (vWholeWord) {
							if (vCaseSensitive) {
								vWordBoundary = "AND VerseText GLOB '*[^A-Za-z]" + vAndItem.replaceAll("[ ]", vWildcard) + "[^A-Za-z]*'";
							} else {
								vWordBoundary = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + vAndItem.replaceAll("[ ]", vWildcard).toLowerCase(vLocale) + "[^A-Za-z]*'";
							}
						}
						vCondition.append("(VerseText " + vLike + " '" + vWildcard + vAndItem.replaceAll(" ", vWildcard) + vWildcard + "' " + vWordBoundary + ") AND ");
					}
					// Trims the " AND " after the last term of this group before the group's
					// closing bracket is added.
					if (vCondition != null && vCondition.length() > 5) {
						vCondition.setLength(vCondition.length() - 5);
					}
					vCondition.append(") OR ");
				}
				if (vCondition != null && vCondition.length() > 4) {
					vCondition.setLength(vCondition.length() - 4);
				}
				vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vCondition;
				break;
			}
		}
		
		// Section filter: each listed name is tried as a section and expanded to its books, then
		// as a division title covering the whole division, then as a single book name. The
		// collected clauses are joined with OR and the search query is wrapped as a subquery
		// filtered by them.
		if (vSectionArray != null && vSectionArray.length > 0) {
			StringBuilder vSectionClause = new StringBuilder();
			List<String> vSectionNames = Arrays.asList(getSectionNames());
			List<String> vBookNames = Arrays.asList(getTitles());
			for (String vSectionName : vSectionArray) {
				if (vSectionNames.contains(vSectionName)) {
					// Get books in section
					String[] vChapterNames = getBookNamesInSection(vSectionNames.indexOf(vSectionName) + 1);
					if (vChapterNames != null && vChapterNames.length > 0) {
						for (String vChapterName : vChapterNames) {
							// parsePassage writes into and returns the current passage object, so
							// each lookup here also moves the current passage to that book at 1:1.
							NarrativeReference vReference = (NarrativeReference) parsePassage(vChapterName);
							if (vReference != null) {
								vSectionClause.append("(Division = " + vReference.getDivision() + " AND Book = " + vReference.getBook() + ") OR ");
							}
						}
					}
				} else if (vBookNames.contains(vSectionName)) {
					// A division title's position in getTitles plus one is taken as its division
					// number.
					vSectionClause.append("(Division = " + (vBookNames.indexOf(vSectionName) + 1) + ") OR ");
				} else {
					// Just a single book
					NarrativeReference vReference = (NarrativeReference) parsePassage(vSectionName);
					if (vReference != null) {
						vSectionClause.append("(c.Division = " + vReference.getDivision() + " AND c.Book = " + vReference.getBook() + ") OR ");
					}
				}
			}
			if (vSectionClause != null && vSectionClause.length() > 4) {
				vSectionClause.setLength(vSectionClause.length() - 4);
			}
			if (vSectionClause != null && vSectionClause.length() > 0) {
				// The inner query is aliased c so the c.Division form used for single books
				// resolves against it.
				vQuery = "SELECT Division, Book, Chapter, Verse FROM (" + vQuery + ") c WHERE (" + vSectionClause + ")";
			}
		}
		
		Cursor vCursor = null;
		String vCountString = "";
		int vCount = 0;
		// Execute bounding query so we know how many results there will be
		vCountString = countQuery(vQuery);
		vCursor = getDatabase().rawQuery(vCountString, null);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vCount = vCursor.getInt(0);
			}
			vCursor.close();
		}

		// Limit results
		vQuery += " LIMIT " + aMaxResult + " OFFSET " + (aPage - 1) * aMaxResult;
		// Pages count from 1: aPage 3 with aMaxResult 25 skips 50 rows and returns rows 51 to 75
		// through the appended LIMIT and OFFSET.
		vCursor = getDatabase().rawQuery(vQuery, null);
		if (vCursor != null) {
			NarrativeReference vReference;
			while (vCursor.moveToNext()) {
				// Each hit becomes a new Bible-typed reference in this module rather than reusing
				// the current passage.
				vReference = new NarrativeReference("Bible", getBookId());
				vReference.setDivision(vCursor.getInt(0));
				vReference.setBook(vCursor.getInt(1));
				vReference.setChapter(vCursor.getInt(2));
				vReference.setVerse(vCursor.getInt(3));
				vResult.add(vReference);
			}
			vCursor.close();
		}
		
		return new QueryResult(vCount, vResult.toArray(new Passage[0]));
	}

	@Override
	public String getBookName(int aDivision, int aBook) {
		String vResult = null;
		String[] vArguments = {aDivision + "", aBook + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM BookNames WHERE Division = ? AND Book = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getString(0);
			}
			vCursor.close();
		}
		return vResult;
	}

	@Override
	public String formatPassage(Passage aPassage, String aCategory, int aWidth, int aHeight, boolean aFullDocument, boolean aHighlightCurrentVerse, String aSearch, String aFilter) {		
		return getPassageHtml(aPassage, aCategory, aWidth, aHeight, aFullDocument, aHighlightCurrentVerse, aSearch, true, aFilter);
	}
	
	/**
	 * Same as formatPassageFull with internal links on; with aUseDefaultSizes false only the
	 * starting verse is selected and the main div, placeholder verse spans and selection flash are
	 * left out.
	 */
	public String getPassageHtml(Passage aPassage, String aCategory, int aWidth, int aHeight, boolean aFullDocument, boolean aHighlightCurrentVerse, String aSearch, boolean aUseDefaultSizes, String aFilter) {
		return formatPassageFull(aPassage, aCategory, aWidth, aHeight, aFullDocument, aHighlightCurrentVerse, aSearch, aUseDefaultSizes, true, aFilter);
	}
	
	@Override
	public String formatPassageFull(Passage aPassage, String aCategory, int aWidth, int aHeight, boolean aFullDocument, boolean aHighlightCurrentVerse, String aSearch, boolean aUseDefaultSizes, boolean aInternalLinks, String aFilter) {			
		// Registers aFilter so isAllowed can be polled between rows and words; it is removed at
		// the end unless rendering was stopped.
		addFilter(aFilter);
		
		// Make sure database is open
		if (!isDatabaseOpen()) {
			openDatabase();
		}
		
		// With default sizing a chapter or verse of 0, a book- or chapter-level reference, is
		// rendered from 1:1; the passage object is modified in place and becomes current if the
		// current passage is also unset.
		if (aUseDefaultSizes && (aPassage.getChapter() == 0 || aPassage.getVerse() == 0)) {
			aPassage.setChapter(1);
			aPassage.setVerse(1);
			if (getCurrentPassage().getChapter() == 0 || getCurrentPassage().getVerse() == 0) {
				setCurrentPassage(aPassage);
			}
		}
		
		SharedPreferences vPrefs = Utils.getPreferences();
		
		// Get font size preferences
		int vFontSize = vPrefs.getInt(aCategory + "FontSize", Utils.getIntSetting(aCategory + "FontSize"));
		String vFontName = vPrefs.getString(aCategory + "FontName", Utils.getStringSetting(aCategory + "FontName"));
		
		// Get colour preferences		
		String vThemeName = vPrefs.getString(aCategory + "SelectedTheme", Utils.getStringSetting(aCategory + "SelectedTheme"));
		// A theme is stored as a settings string under Themes_ plus its name and parsed into a map
		// from which each colour is read.
		String vThemeString = vPrefs.getString("Themes_" + vThemeName, Utils.getStringSetting("Themes_" + vThemeName));
		Map<String, Object> vThemeData = Utils.getSettings(vThemeString);
		final int vBackgroundColour = Utils.parseColour(vThemeData, "BackgroundColour", false);
		final int vTextColour = Utils.parseColour(vThemeData, "TextColour", false);
		final int vVerseNumberColour = Utils.parseColour(vThemeData, "VerseNumberColour", false);
		final int vSelectedColour = Utils.parseColour(vThemeData, "SelectedVerseNumberColour", false);
		final int vWordsOfChristColour = Utils.parseColour(vThemeData, "WordsOfChristColour", false);
		final int vLinkColour = Utils.parseColour(vThemeData, "LinkColour", false);
		final int vSearchHighlightColour = Utils.parseColour(vThemeData, "SearchHighlightColour", false);
		
		// Get layout preferences
		boolean vParagraphMode = vPrefs.getBoolean(aCategory + "ParagraphMode", Utils.getBooleanSetting(aCategory + "ParagraphMode"));
		int vNavigationMode = vPrefs.getInt(aCategory + "NavMode", Utils.getIntSetting(aCategory + "NavMode"));
		int vLinkMode = vPrefs.getInt(aCategory + "LinkMode", Utils.getIntSetting(aCategory + "LinkMode"));
		boolean vColumnar = false;
		// Navigation mode 1 gives the narrow multi-column layout; modes above 1 scroll vertically,
		// and modes 3 and up add swipe paging.
		if (vNavigationMode == 1) {
			vColumnar = true;
		}
		boolean vShowAttachments = vPrefs.getBoolean(aCategory + "ShowAttachments", Utils.getBooleanSetting(aCategory + "ShowAttachments"));
		boolean vShowWordsOfChrist  = vPrefs.getBoolean(aCategory + "ShowWordsOfChrist", Utils.getBooleanSetting(aCategory + "ShowWordsOfChrist"));
		boolean vShowHighlightsUnderlines  = vPrefs.getBoolean(aCategory + "ShowHighlightsUnderlines", Utils.getBooleanSetting(aCategory + "ShowHighlightsUnderlines"));
		int vSwipeSensitivity = Utils.getPreferences().getInt("SwipeSensitivity", Utils.getIntSetting("SwipeSenstivity"));
		boolean vCaseSensitive = vPrefs.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		// Without case sensitivity the search text is upper-cased once so it can be compared with
		// the upper-cased words in the loops below.
		if (!vCaseSensitive && aSearch != null) {
			aSearch = aSearch.toUpperCase(Locale.ENGLISH);
		}
		
		String vLibraryDir = Utils.getLibraryDirectory();
		// Directory holding this module's files, where the [img: markers are looked up.
		String vBibleDir = vLibraryDir + File.separator + getBookId(); 
		
		StringBuilder vResult = new StringBuilder();
		if (aFullDocument) {
			// The selected and deselected classes swap the verse background between text and
			// background colour with a short transition; highlightSelection uses them to flash a
			// verse.
			vResult.append("<html><head><meta name=\"viewport\" content=\"\"/><style type=\"text/css\">" + 
						   	".selected {background: #" + String.format("%06x", vTextColour) + "; -webkit-transition: background 0.4s linear;}" +  
						   	" .deselected {background: #" + String.format("%06x", vBackgroundColour) + "; -webkit-transition: background 0.4s linear;}");
			// Vertical-scrolling layout; the else branch below builds the column layout.
			if (vNavigationMode > 1) {
				// Fonts whose name does not start with Droid are declared through @font-face from
				// the app's asset fonts folder; an empty name falls back to DejaVuSans.
				if (!vFontName.startsWith("Droid")) {
					if (!vFontName.equals("")) {
						vResult.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					} else {
						vFontName = "DejaVuSans";
						vResult.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}		
				// Hebrew modules get right-to-left direction from the IsHebrew definition.
				vResult.append("body, table {margin: 8px; padding: 0; color: #" + String.format("%06x", vTextColour) + "; " +
						    	"background-color: #" + String.format("%06x", vBackgroundColour) + "; " +
						     	"font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; " +
						   		(normalizeName("IsHebrew").equals("1")? "direction: rtl" : "") + "; line-height: 1.4;}" +
								" a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;}" +
								" a:visited {color: #" + String.format("%06x", vVerseNumberColour) +"}" +
								" a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;}" +
								" span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");
				if (vShowWordsOfChrist) {
					vResult.append(" span.wordsofchrist {color: #" + String.format("%06x", vWordsOfChristColour) + "}");
				}
				vResult.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
				// Link mode 1 draws links with a dotted underline, mode 2 as smaller raised text;
				// mode 0 adds no link style.
				switch (vLinkMode) {
				case 1: // Underlined
					vResult.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
					break;
				case 2: // Superscript
					vResult.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}");
				}
				vResult.append(".contentdiv {padding-right:15px}");
				vResult.append("</style>");
				vResult.append("<script src='jquery.js'></script>");
				vResult.append("<script src='rangy-core.js'></script>");
				vResult.append("<script src='rangy-serializer.js'></script>");
				vResult.append("<script src='android.selection.js'></script>");
				// Page state shared by the functions below: touch start point, whether the touch
				// began at top or bottom, the last scroll offset and the pending scroll timer.
				vResult.append("<script type=\"text/javascript\">var mTouchEndWorkAround = true; var mTouchStartX = 0; var mTouchStartY = 0; var mTouchAtTop = false; var mTouchAtBottom = false; var mLastScrollStop = -1; var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null; var mTouchMoved = false;");
				// Debounces scrolling: each scroll event restarts a 100 ms timer, so findTopVerse
				// runs once scrolling pauses.
				vResult.append("function waitForScrollToStop(aEvent) {if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(findTopVerse, 100);}");
				vResult.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; try {var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop) {vTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END findTopVerse*/");
				// Modes 3 and up page by swiping, so prefetch checking does nothing; in mode 2 it
				// asks for following content when that div nears view while scrolling down, and
				// leading content when scrolling up at the top.
				if (vNavigationMode >= 3) {
					vResult.append("function checkPrefetch(){}");
				} else {
					vResult.append("function checkPrefetch() {try {if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().top; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading'); var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().top); var vFollowingBottom = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? document.body.scrollHeight : vFollowingDiv.getBoundingClientRect().bottom); /*console.log('Following Offset: ' + vFollowingOffset + '; Following Bottom: ' + vFollowingBottom + '; Scroll Bottom: ' + (window.pageYOffset + document.body.clientHeight));*/ if ((vFollowingOffset < 100 || window.pageYOffset + document.body.clientHeight >= vFollowingBottom) && window.pageYOffset > mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} else if ((window.pageYOffset == 0 || (vMainOffset > 100 || typeof vLeadingDiv == 'undefined')) && window.pageYOffset < mLastOffset) {/*mNoRefresh = true; */window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = window.pageYOffset;/*mCurrentOffset*/; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
				}
				// Colours a verse number as selected and restores it; the element id is supplied
				// by the caller.
				vResult.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vSelectedColour) + "';} /*END selectVerse*/");
				vResult.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerse*/");
	    		vResult.append("function snapToColumn() {/*place holder*/} /*END snapToColumn*/ ");
				// Looks the verse up by its verseselector id, then by its plain id; scrolls only
				// when the element lies outside the viewport, flashes it when asked, and reports
				// the top reference unless aStop is true.
				vResult.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {/*console.log('scrollToRef: ' + aReference);*/ try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} console.log('Element is ' + vElement); if (vElement != null && typeof vElement != 'undefined') {if (true/*!mNoRefresh*/) {window.onscroll = function () {};} mCurrentOffset = window.pageYOffset; var vElementTop = vElement.getBoundingClientRect().top; console.log('Element top: ' + vElementTop + '; ClientHeight: ' + document.body.clientHeight); if (vElementTop < 0 || vElementTop > document.body.clientHeight) {mCurrentOffset += vElementTop; window.scrollTo(0, mCurrentOffset); snapToColumn();} mCurrentOffset = window.pageYOffset; if (!aStop) {window.location='internal://topreference?' + aReference;} if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}} if (aHighlight) {highlightSelection(aReference);}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
				vResult.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
				// The flash needs the versespan elements that default sizing produces; otherwise
				// the function does nothing.
				if (aUseDefaultSizes) {
					vResult.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
				} else {
					vResult.append("function highlightSelection (aReference) {}");                        
				}
				if (vNavigationMode >= 3) {
		    		vResult.append("function onTouchStart(aEvent) {mTouchStartX = aEvent.changedTouches[0].screenX; mTouchStartY = aEvent.changedTouches[0].screenY; mTouchAtTop = document.body.scrollTop == 0; mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;}");
					vResult.append("function onTouchEnd(aEvent) {mTouchEndWorkAround = false; var vTouchEndX = aEvent.changedTouches[0].screenX; var vTouchEndY = aEvent.changedTouches[0].screenY; respondToTouchEnd(vTouchEndX, vTouchEndY);}");
					// Swipe rule: a touch ending within 96 px vertically of its start and moving
					// horizontally more than SwipeSensitivity pixels pages forward when moving
					// left and back when moving right. With sensitivity 80, a touch from x 400 to
					// x 300 pages forward. Sensitivity 0 leaves only the top-verse tracking.
					if (vSwipeSensitivity > 0) {
						vResult.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
											"if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {" +
												"if (aTouchEndX < mTouchStartX - " + vSwipeSensitivity + ") {" +
													"window.location='internal://pageforward';} else if (aTouchEndX > mTouchStartX + " + vSwipeSensitivity + ") {" +
													"window.location='internal://pageback';} else {" +
													"findTopVerse();}} else if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {" +
												"findTopVerse();/*window.location='internal://pageback';*/} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
												"findTopVerse();/*window.location='internal://pageforward';*/} else {" +
												"waitForScrollToStop(null); window.onscroll = waitForScrollToStop;}" +
											" mTouchAtTop = false; mTouchAtBottom = false;}");
					} else {
						vResult.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
											  "findTopVerse(); if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {" +
											  "findTopVerse();/*window.location='internal://pageback';*/} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
											  "findTopVerse();/*window.location='internal://pageforward';*/} else {" +
											  "waitForScrollToStop(null); window.onscroll = waitForScrollToStop;}" +
											  " mTouchAtTop = false; mTouchAtBottom = false;}");
					}
					vResult.append("addEventListener('touchstart', onTouchStart);");
					vResult.append("addEventListener('touchend', onTouchEnd);");
				} else {
		    		// Mode 2: after a touch that moved, scroll events restart the debounce, and
		    		// checkNoFling reports the top verse after 50 ms if no scroll timer is
		    		// pending.
		    		vResult.append("function checkNoFling() {if (mTimeoutHandle === null) {findTopVerse();}}");
		    		vResult.append("function onTouchStart(aEvent) {mScrolledAfterTouch = false; if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}");
					vResult.append("function onTouchEnd(aEvent) {if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}}");
					vResult.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
		    		vResult.append("addEventListener('touchstart', onTouchStart);");
		    		vResult.append("addEventListener('touchend', onTouchEnd);");
		    		vResult.append("addEventListener('touchmove', onTouchMove);");
		    		vResult.append("addEventListener('touchcancel', findTopVerse);");
				}
				// On load the page scrolls to the requested verse; paged modes highlight it, mode
				// 2 scrolls to the current passage and then asks for leading content.
				if (aPassage.getVerse() > 0) {
					if (vNavigationMode >= 3) {
						vResult.append("window.onload = function() {scrollToReferenceSafely('" + aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse() + "', true, true);} </script></head><body>" + (aUseDefaultSizes? "<div id=\"main\" class=\"contentdiv\">" : ""));
					} else {
						vResult.append("window.onload = function() {scrollToReferenceSafely('" + getCurrentPassage().getBookId() + ":" + getCurrentPassage().getDivision() + ":" + getCurrentPassage().getBook() + ":" + getCurrentPassage().getChapter() + ":" + getCurrentPassage().getVerse() + "', false, true); /*window.onscroll = scrolling;*/ window.location='internal://prefetch?leading';} </script></head><body>" + (aUseDefaultSizes? "<div id=\"main\" class=\"contentdiv\">" : ""));
					}
				} else {
					vResult.append("window.onload = function() {/*window.onscroll = scrolling;*/} </script></head><body>" + (aUseDefaultSizes? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			} else {
				// Column layout: content flows into CSS columns aWidth/3 wide when columnar,
				// otherwise aWidth-10, and the scripts work on horizontal offsets instead of
				// vertical ones.
				if (!vFontName.startsWith("Droid")) {
					if (!vFontName.equals("")) {
						vResult.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					} else {
						vFontName = "DejaVuSans";
						vResult.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}
				vResult.append("body, table {color: #" + String.format("%06x", vTextColour) + "; " +
						    	"background-color: #" + String.format("%06x", vBackgroundColour) + "; " +
						     	"font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; " +
						    	"-webkit-column-width: " + (vColumnar ? (aWidth / 3) : (aWidth - 10)) + "px; " +
						     	"-webkit-column-gap: 10px; " +
						     	"-webkit-transition: -webkit-transform 250ms; " +
						     	(normalizeName("IsHebrew").equals("1")? "direction: rtl" : "") + "; " +
						     	"line-height: 1.4}" +
						     	" #leading, #main, #following {-webkit-column-break-after: always}" +
						     	" a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;}" +
								" a:visited {color: #" + String.format("%06x", vVerseNumberColour) +"}" + 
								"  a.verseselector {-webkit-touch-callout: none} span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");
				if (vShowWordsOfChrist) {
					vResult.append(" span.wordsofchrist {color: #" + String.format("%06x", vWordsOfChristColour) + "}");
				}
				vResult.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
				switch (vLinkMode) {
				case 1: // Underlined
					vResult.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
					break;
				case 2: // Superscript
					vResult.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}");
				}
				vResult.append("</style>");
				vResult.append("<script src='jquery.js'></script>");
				vResult.append("<script src='rangy-core.js'></script>");
				vResult.append("<script src='rangy-serializer.js'></script>");
				vResult.append("<script src='android.selection.js'></script>");
				vResult.append("<script type=\"text/javascript\">var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null; var mTouchMoved = false;");
				vResult.append("function waitForScrollToStop(aEvent) {if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(findTopVerse, 100);}");
				// Column version: the first verseselector with a non-negative left edge is
				// reported, or the one before it when that edge is already more than 100 px into
				// the page.
				vResult.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; try{var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].getBoundingClientRect().left >= 0) {if (vLinkElements[i].getBoundingClientRect().left > 100) {vTopElement = vLinkElements[i - 1]} else {vTopElement = vLinkElements[i]}}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*mNoRefresh = false; window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END findTopVerse*/");
				// Rounds the horizontal offset to a page step of aWidth-6, or aWidth/2-3 when
				// columnar. With aWidth 720 the step is 714, so from offset 0 a pageXOffset of 900
				// advances to 1428, the first boundary at or past it, then scrolls there and
				// reports the top verse.
				vResult.append("function snapToColumn() {try {" +
								"if (window.pageXOffset != mCurrentOffset) {" +
									"if (window.pageXOffset > mCurrentOffset - 8) {" +
										"while (mCurrentOffset < window.pageXOffset) {" +
											"mCurrentOffset += " + (vColumnar ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + ";}" +
										"} else {" +
										"while (mCurrentOffset - 8 > window.pageXOffset) {" +
											"mCurrentOffset -= " + (vColumnar ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + ";" +
										"}" +
									"}" +
									" window.scrollTo(mCurrentOffset, 0);" +
									" findTopVerse();" +
								"} else {" +
									"/*window.onscroll = scrolling;*/" +
								"}" +
							   "} catch (err) {" +
									"console.log(err.message);" +
							   "}" +
							 "} /*END snapToColumn*/");
				// Asks for following content once its div's left edge is within one page step
				// while moving right, and leading content when moving left while main's left edge
				// is past 100 px or no leading div exists.
				vResult.append("function checkPrefetch() {try {if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().left; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading'); var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left); if (vFollowingOffset <= " + (vColumnar ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + " && window.pageXOffset >= mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} else if ((vMainOffset > 100 || typeof vLeadingDiv == 'undefined') && window.pageXOffset <= mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = mCurrentOffset; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
				vResult.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vSelectedColour) + "';} /*END selectVerse*/");
				vResult.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerrse*/");
				// Steps one page width left until the element's left edge is at least 8 px, then
				// right until it is at most 100 px; each loop also stops when a step no longer
				// moves the edge, so it ends at the document bounds.
				vResult.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} if (vElement != null && typeof vElement != 'undefined') {window.onscroll = function () {}; var vElementLastLeft = 9; " +
								"while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {" +
									"vElementLastLeft = vElement.getBoundingClientRect().left; " +
									"mCurrentOffset -= " + (vColumnar ? (aWidth / 2) : (aWidth)) + "; " +
									"window.scrollTo(mCurrentOffset, 0);" +
								"} " +
								"vElementLastLeft = 99; " +
								"while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {" +
									"vElementLastLeft = vElement.getBoundingClientRect().left; " +
									"mCurrentOffset += " + (vColumnar ? (aWidth / 2) : (aWidth)) + "; " +
									"window.scrollTo(mCurrentOffset, 0);" +
								"} " +
								"/*snapToColumn();*/ mCurrentOffset = window.pageXOffset; /*window.onscroll = scrolling;*/} " +
								"if (aHighlight) {highlightSelection(aReference);} " +
								"if (!aStop) {window.location='internal://topreference?' + aReference;}} catch (err) {" +
								"console.log(err.message);" +
								"}} /*END scrollToReference*/");
				vResult.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
				if (aUseDefaultSizes) {
					vResult.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
				} else {
					vResult.append("function highlightSelection (aReference) {}");                        
				}
		    	vResult.append("function checkNoFling() {if (mTimeoutHandle === null) {findTopVerse();}}");
		    	vResult.append("function onTouchStart(aEvent) {mScrolledAfterTouch = false; if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}");
				vResult.append("function onTouchEnd(aEvent) {if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}}");
				vResult.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
		    	vResult.append("addEventListener('touchstart', onTouchStart);");
		    	vResult.append("addEventListener('touchend', onTouchEnd);");
		    	vResult.append("addEventListener('touchmove', onTouchMove);");
		    	vResult.append("addEventListener('touchcancel', findTopVerse);");
				// Column mode asks for leading content on load but does not scroll to the passage
				// in onload.
				if (aPassage.getVerse() > 0) {
					vResult.append("window.onload=function () {/*window.onscroll = scrolling;*/ window.location='internal://prefetch?leading';}</script></head><body>" + (aUseDefaultSizes? "<div id=\"main\" class=\"contentdiv\">" : ""));
				} else {
					vResult.append("window.onload=function () {/*window.onscroll = scrolling;*/}</script></head><body>" + (aUseDefaultSizes? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			}
		}
		// Coordinates are read through a NarrativeReference cast, so aPassage must be one.
		String vBook = "Bible";
		int vDivision = ((NarrativeReference) aPassage).getDivision();
		int vBookNumber = ((NarrativeReference) aPassage).getBook();
		int vChapter = ((NarrativeReference) aPassage).getChapter();
		int vStartingVerse = ((NarrativeReference) aPassage).getVerse();
		// Adds spacing at the top when the chapter exists in this module; isInRange may lower
		// aPassage's verse to one that has text.
		if (aHighlightCurrentVerse && aUseDefaultSizes && aPassage.getChapter() > 0 && isInRange(aPassage)) {
			vResult.append("<p/><br/>");
		}

		// Rows with empty VerseText are skipped and the text is trimmed by SQLite; without default
		// sizing only the starting verse is selected.
		String vSql = "SELECT Division, Book, Chapter, Verse, VerseName, TRIM(VerseText) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? " + (aUseDefaultSizes ? "" : "AND VERSE = " + vStartingVerse) + " AND VerseText <> '' ORDER BY Division, Book, Chapter, Verse";
		String[] vArguments = {vDivision + "", vBookNumber + "", vChapter + ""};
		Cursor vCursor = getDatabase().rawQuery(vSql, vArguments);
		if (vCursor != null) {
			String vLine;
			
			String vSubtitle;
			int vSubStart;
			int vSubEnd;

			String vSubsection;
			int vSubsectionStart;
			int vSubsectionEnd;

			String vLink;
			int vLinkStart;
			int vLinkEnd;
			
			int vNoteStart;
			int vNoteEnd;

			int vSummaryStart;
			int vSummaryEnd;
			
			int vImageStart;
			int vImageEnd;
			String vImageUri;
			
			int vLastVerse = 0;
			
			boolean vInSpan;
			
			String[] vLinks;
			ArrayList<String> vWords;
			
			String vBookmarkHtml = "";
			String vMarginNoteHtml = "";

			Map<String, ArrayList<HighlightData>> vFootnotes;
			Map<String, Map<String, ArrayList<CrossReference>>> vCrossReferences;

			// Process the verse
			NarrativeReference vVerseReference = new NarrativeReference(vBook, getBookId());
			while (vCursor.moveToNext()) {
				// Make sure user has not requested to cancel the operation
				if (isAllowed(aFilter)) {
					break;
				}
				
				// There is text in this verse
				vCursor.getString(4);
				vLine = vCursor.getString(5);
				
				// Separate subtitle from verse text
				vSubtitle = "";
				// A subtitle sits between the first and last % of the text and is shown only for
				// full verse rendering; inside it the first | is removed and the second becomes a
				// line break. Everything after the last % stays as verse text.
				vSubStart = vLine.indexOf("%");
				if (vSubStart >= 0) {
					vSubEnd = vLine.lastIndexOf("%");
					if (aHighlightCurrentVerse && aUseDefaultSizes) {
						vSubtitle = ((aPassage.getVerse() > 1? "<br/>" : "") + "<b>" + vLine.substring(vSubStart + 1, vSubEnd).trim() + "</b><br/>").replaceFirst("[|]", "").replaceFirst("[|]", "</br>");
					}
					vLine = vLine.substring(vSubEnd + 1).trim();
				} else {
					vSubtitle = "";
				}
				
				// Seperate subsection from verse text
				vSubsection = "";
				// A subsection needs two distinct # characters; a single # is left in the text
				// unchanged.
				vSubsectionStart = vLine.indexOf("#");
				if (vSubsectionStart >= 0) {
					vSubsectionEnd = vLine.lastIndexOf("#");
					if (vSubsectionEnd != vSubsectionStart) {
						if (aHighlightCurrentVerse && aUseDefaultSizes) {
							vSubsection = (aPassage.getVerse() > 1? "<br/>" : "") + vLine.substring(vSubsectionStart + 1, vSubsectionEnd).trim() + "<br/>";
						}
						vLine = vLine.substring(vSubsectionEnd + 1).trim();
					} else {
						vSubsection = "";
					}
				} else {
					vSubsection = "";
				}
				
				// A leading $ marker is stripped from the text.
				if (vLine.trim().startsWith("$")) {
					vLine = vLine.trim().substring(1);
				}
				
				// Seperate cross references in this verse; the last field holds the label plus one trailing character
				vLinkStart = vLine.indexOf("[link:");
				// Marker layout is [link:db,division,book,chapter,verse,endverse,label] or the
				// same without endverse, in which case the verse doubles as the end. substring(6)
				// drops "[link:" from the first field. With internal links the label becomes a
				// span that reports its screen position and target; otherwise only the label text
				// remains. Markers with fewer than six fields are removed entirely.
				while (vLinkStart >= 0) {
					vLinkEnd = vLine.indexOf("]", vLinkStart);
					vLinks = vLine.substring(vLinkStart, vLinkEnd).split(",");
					if (vLinks.length > 5) {
						String vEndVerse = vLinks.length > 6 ? vLinks[5] : vLinks[4];
						vLink = vLinks.length > 6 ? vLinks[6] : vLinks[5];
						if (aInternalLinks) {
							vLine = vLine.substring(0, vLinkStart) + "<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vLinks[0].substring(6) + ":" + vLinks[1] + ":" + vLinks[2] + ":" + vLinks[3] + ":" + vLinks[4] + ":" + vEndVerse + "'\">" + vLink.substring(0, vLink.length() - 1) + "</span>" + vLine.substring(vLinkEnd + 1);
						} else {
							vLine = vLine.substring(0, vLinkStart) + vLink.substring(0, vLink.length() - 1) + vLine.substring(vLinkEnd + 1);
						}
					} else {
						vLine = vLine.substring(0, vLinkStart) + vLine.substring(vLinkEnd + 1);
					}
					vLinkStart = vLine.indexOf("[link:");
				}
				
				// Seperate study notes in this verse
				vNoteStart = vLine.indexOf("[notelink:");
				// Note links need at least six fields: substring(10) drops "[notelink:", fields 1
				// to 4 give division to verse with the verse repeated as end, and field 5 holds
				// the label.
				while (vNoteStart >= 0) {
					vNoteEnd = vLine.indexOf("]", vNoteStart);
					vLinks = vLine.substring(vNoteStart, vNoteEnd).split(",");
					if (vLinks.length > 0) {
						if (aInternalLinks) {
							vLine = vLine.substring(0, vNoteStart) + "<span class=\"link\" onclick=\"window.location='internal://studynoteclick?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vLinks[0].substring(10) + ":" + vLinks[1] + ":" + vLinks[2] + ":" + vLinks[3] + ":" + vLinks[4] + ":" + vLinks[4] + "'\">" + vLinks[5].substring(0, vLinks[5].length() - 1) + "</span>" + vLine.substring(vNoteEnd + 1);
						} else {
							vLine = vLine.substring(0, vNoteStart) + vLinks[5].substring(0, vLinks[5].length() - 1) + vLine.substring(vNoteEnd + 1);
						}
					}
					vNoteStart = vLine.indexOf("[notelink:");
				}
				
				// Seperate summary links in this verse
				vSummaryStart = vLine.indexOf("[summarylink:");
				// Summary links become clickable whatever aInternalLinks says; fields 1 and 2 form
				// division:book, the chapter is fixed at 1 and field 6 holds the label.
				while (vSummaryStart >= 0) {
					vSummaryEnd = vLine.indexOf("]", vSummaryStart);
					vLinks = vLine.substring(vSummaryStart, vSummaryEnd).split(",");
					if (vLinks.length > 0) {
						vLine = vLine.substring(0, vSummaryStart) + "<span class=\"link\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vLinks[1] + ":" + vLinks[2] + ":1'\">" + vLinks[6].substring(0, vLinks[6].length() - 1) + "</span>" + vLine.substring(vSummaryEnd + 1);
					}
					vSummaryStart = vLine.indexOf("[summarylink:");
				}
				
				// Per-verse decoration runs only when highlighting, and the reference comes from
				// the row, not from aPassage.
				if (aHighlightCurrentVerse) {
					vVerseReference.setDivision(vCursor.getInt(0));
					vVerseReference.setBook(vCursor.getInt(1));
					vVerseReference.setChapter(vCursor.getInt(2));
					vVerseReference.setVerse(vCursor.getInt(3));
					
					if (vShowAttachments) {
						float[] vHsv = new float[3];
						// Dark backgrounds, with an HSV value below 0.5, get the white icon
						// variants.
						Color.colorToHSV(vBackgroundColour, vHsv);
						// Icons carry this row's verse number with aPassage's division, book and
						// chapter; all rows share that chapter, so the reference matches the
						// verse.
						if (PersonalDataStore.getInstance().getBookmarksByReference(vVerseReference).length > 0) {
							if (vHsv[2] < 0.5f) {
								vBookmarkHtml = "<img src=\"bookmark_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vVerseReference.getVerse() + "'\"/>"; 
							} else {
								vBookmarkHtml = "<img src=\"bookmark.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vVerseReference.getVerse() + "'\"/>"; 
							}
						} else {
							vBookmarkHtml = "";
						}
						if (PersonalDataStore.getInstance().getMarginNotesByReference(vVerseReference).length > 0) {
							if (vHsv[2] < 0.5f) {
								vMarginNoteHtml = "<img src=\"note_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vVerseReference.getVerse() + "'\"/>"; 
							} else {
								vMarginNoteHtml = "<img src=\"note.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vVerseReference.getVerse() + "'\"/>"; 
							}
						} else {
							vMarginNoteHtml = "";
						}
					}
					
					String vColourStart = "";
					String vColourEnd = "";
					Category vCategory = null;
					SparseArray<Underline> vUnderlines = null;
					SparseArray<Highlight> vHighlights = null;
					// Highlights and underlines are sparse arrays keyed by word number, key 0
					// meaning the whole verse; they are only applied inside the link-mode branch
					// below.
					if (vShowHighlightsUnderlines) {
						vHighlights = PersonalDataStore.getInstance().getHighlights(vVerseReference);
						vUnderlines = PersonalDataStore.getInstance().getUnderlines(vVerseReference);
						vCategory = PersonalDataStore.getInstance().getCategoryForReference(vVerseReference);
					}

					// Only link modes 1 and 2 decorate words; any other nonzero mode fetches the
					// data and rebuilds the line unchanged.
					if (vLinkMode != 0) {
						// Reference links are in use
						
						vFootnotes = getFootnotes(vVerseReference);
						vCrossReferences = getCrossReferences(vVerseReference);
						Map<String, ArrayList<ConcordanceEntry>> vConcordance = getConcordance(vVerseReference);

						// Split the line into words
						vWords = new ArrayList<String>();
						// Word i of this list is word number i+1 in the Footnote, CrossReference,
						// Concordance, Highlight and Underline keys.
						vWords.addAll(Arrays.asList(vLine.split(" ")));
											
						if (vShowHighlightsUnderlines) {
							if (vCategory != null) {
								int vHighlightColour = vCategory.getColour();
								// Drops an alpha byte: a negative ARGB value such as 0xFFFF0000
								// minus 0xFF000000 leaves 0x00FF0000, red 255. Values from 0 to
								// 0xFFFFFF pass unchanged.
								if (vHighlightColour > 0xffffff || vHighlightColour < 0) {
									vHighlightColour -= 0xff000000;
								}
								vColourStart = "<span style=\"background-color: rgba(" + android.graphics.Color.red(vHighlightColour) + "," + android.graphics.Color.green(vHighlightColour) + "," + android.graphics.Color.blue(vHighlightColour) + ",0.6);\">";
								vColourEnd = "</span>";
							} else {
								vColourStart = "";
								vColourEnd = "";
							}
							
							// A whole-verse highlight under key 0 replaces the category tint; a
							// whole-verse underline adds a nested span after it.
							Highlight vHighlight = vHighlights.get(0);
							if (vHighlight != null) {
								int vHighlightColour = vHighlight.getVerse();
								vColourStart = "<span style=\"background-color: rgba(" + android.graphics.Color.red(vHighlightColour) + "," + android.graphics.Color.green(vHighlightColour) + "," + android.graphics.Color.blue(vHighlightColour) + ",0.6);\">";
								vColourEnd = "</span>";
							}
							
							Underline vUnderline = vUnderlines.get(0);
							if (vUnderline != null) {
								int vUnderlineColour = vUnderline.getVerse();
								vColourStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + android.graphics.Color.red(vUnderlineColour) + "," + android.graphics.Color.green(vUnderlineColour) + "," + android.graphics.Color.blue(vUnderlineColour) + ",0.6);\">";
								vColourEnd += "</span>";
							}
						} else {
							vColourStart = vColourEnd = "";
						}
						
						boolean vInWordsOfChrist = false;
						switch (vLinkMode) {
						case 1:	// Underlined links
							// vInSpan skips tokens belonging to an HTML tag that the space split
							// cut apart, such as a link span inserted earlier: a token ending in
							// <span starts the skip and a later token holding </span> ends it.
							vInSpan = false;
							for (int i = 0; i < vWords.size(); i++) {
								// Make sure user has not requested to cancel the operation
								if (isAllowed(aFilter)) {
									break;
								}
								
								vWords.set(i, vWords.get(i).trim());
								
								String vPrefix = "";
								String vSuffix = vPrefix;
								
								if (!vInSpan) {
									vInSpan = vWords.get(i).endsWith("<span");
								}
								if (!vInSpan) {
									if (vWords.get(i).startsWith("|") && !vInWordsOfChrist) {
										vInWordsOfChrist = true;
										if (vWords.get(i).length() > 1) {
											vWords.set(i, vWords.get(i).substring(1));
											vPrefix = "<span class=\"wordsofchrist\">";
										} else {
											vWords.set(i, "");
											vPrefix = "<span class=\"wordsofchrist\">";
										}
									}
									if (vWords.get(i).endsWith("|") && vInWordsOfChrist) {
										vInWordsOfChrist = false;
										vSuffix = "</span>";
										vWords.set(i, vWords.get(i).substring(0, vWords.get(i).length() - 1));
									}
									
									String vStyleStart = "";
									String vStyleEnd = "";
									
									if (vShowHighlightsUnderlines) {
										// Per-word highlight and underline use key i+1; the
										// underline span is nested inside the highlight span.
										Highlight vHighlight = vHighlights.get(i + 1);
										if (vHighlight != null) {
											int vHighlightColour = vHighlight.getVerse();
											vStyleStart = "<span style=\"background-color: rgba(" + android.graphics.Color.red(vHighlightColour) + "," + android.graphics.Color.green(vHighlightColour) + "," + android.graphics.Color.blue(vHighlightColour) + ",0.6);\">";
											vStyleEnd = "</span>";
										}
										
										Underline vUnderline = vUnderlines.get(i + 1);
										if (vUnderline != null) {
											int vUnderlineColour = vUnderline.getVerse();
											vStyleStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + android.graphics.Color.red(vUnderlineColour) + "," + android.graphics.Color.green(vUnderlineColour) + "," + android.graphics.Color.blue(vUnderlineColour) + ",0.6);\">";
											vStyleEnd = "</span>" + vStyleEnd;
										}
									}
									
									// Case-folded and stripped of non-word characters before
									// comparison: with search "LOVE ONE", the word "love," cleans
									// to LOVE and matches because the search starts with "LOVE ".
									String vClean = vWords.get(i).trim();
									if (!vCaseSensitive) {
										vClean = vClean.toUpperCase(Locale.ENGLISH);
									}
									vClean = vClean.replaceAll("[\\W]", "");
									if (aSearch != null && (aSearch.equals(vClean) || aSearch.startsWith(vClean + " ") || aSearch.indexOf(" " + vClean + " ") >= 0 || aSearch.endsWith(" " + vClean))) {
										vStyleStart = "<span class=\"searchterm\">" + vStyleStart;
										vStyleEnd += "</span>";
									}
									
									StringBuilder vFootnoteSB = new StringBuilder();
									StringBuilder vCrossReferenceSB = new StringBuilder();
									StringBuilder vConcordanceSB = new StringBuilder();
									
									ArrayList<HighlightData> vKeywords = vFootnotes.get((i + 1) + "");
									if (vKeywords != null) {
										for (HighlightData vKeyword : vKeywords) {
											vFootnoteSB.append("footnote=");
											try {
												// Notes are URL-encoded as UTF-8; if encoding
												// throws, the footnote parameter is left empty.
												vFootnoteSB.append(URLEncoder.encode(vKeyword.getNote().replaceAll("'", "\\'"), "utf-8"));
											} catch (Exception e) {
												
											}
											vFootnoteSB.append("&");
										}
									}
									
									Map<String, ArrayList<CrossReference>> vGroup = vCrossReferences.get((i + 1) + "");
									if (vGroup != null) {
										Iterator<ArrayList<CrossReference>> vIterator = vGroup.values().iterator();
										while (vIterator.hasNext()) {
											ArrayList<CrossReference> vReferences = vIterator.next();
											for (CrossReference vCrossRef : vReferences) {
												vCrossReferenceSB.append("crossref=");
												vCrossReferenceSB.append(vCrossRef.getCrossRefDb());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefDivision());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefBook());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefChapter());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefVerse());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefEndVerse());
												vCrossReferenceSB.append("&");
											}
										}
									}

									ArrayList<ConcordanceEntry> vEntries = vConcordance.get((i + 1) + "");
									if (vEntries != null) {
										for (ConcordanceEntry vEntry : vEntries) {
											// A concordance label equal to the whole search text
											// also marks the word as a search term.
											if (aSearch != null && vEntry.getLabel().equals(aSearch)) {
												vStyleStart = "<span class=\"searchterm\">" + vStyleStart;
												vStyleEnd += "</span>";
											}
											vConcordanceSB.append("conlink=");
											vConcordanceSB.append(vEntry.getDivision());
											vConcordanceSB.append(":");
											vConcordanceSB.append(vEntry.getLabel());
											vConcordanceSB.append(":");
											vConcordanceSB.append(getBookId());
											vConcordanceSB.append("&");
										}
									}
									
									// Words with any link data are wrapped in a clickable
									// multilink span; words with only styles get the style spans
									// alone.
									if (vFootnoteSB.length() > 0 || vCrossReferenceSB.length() > 0 || vConcordanceSB.length() > 0) {
										vWords.set(i, "<span class=\"link\" onclick=\"window.location='internal://multilink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vFootnoteSB + vCrossReferenceSB + vConcordanceSB + "'\">" + vStyleStart + vWords.get(i) + vStyleEnd + "</span>");
									} else if (vStyleStart.length() > 0) {
										vWords.set(i, vStyleStart + vWords.get(i) + vStyleEnd);
									}
									
									// { and } mark italics; the braces are stripped and the tags
									// placed outside the word's id span, so a { on one word opens
									// <i> that a } on a later word closes.
									if (vWords.get(i).indexOf("{") >= 0) {
										vStyleStart = "<i>";
										vWords.set(i, vWords.get(i).replaceAll("[{]", ""));
									} else {
										vStyleStart = "";
									}
									if (vWords.get(i).indexOf("}") >= 0) {
										vStyleEnd = "</i>";
										vWords.set(i, vWords.get(i).replaceAll("[}]", ""));
									} else {
										vStyleEnd = "";
									}
									// Each word gets an id of the form word followed by its number
									// counted from 1.
									vWords.set(i, vPrefix + vStyleStart + "<span id=\"word" + (i + 1) + "\">" + vWords.get(i).trim() + "</span>" + vStyleEnd + vSuffix);
								}
								// The skip ends once a token inside it contains </span> and does
								// not itself start a new tag.
								vInSpan = vInSpan && vWords.get(i).indexOf("</span>") >= 0 && !vWords.get(i).endsWith("<span")? false : vInSpan;
							}
							break;
						// Superscript mode parses the same way, but each footnote, each label
						// group of cross references and each concordance entry becomes its own
						// small link after the word.
						case 2:	// Superscript links
							vInSpan = false;
							for (int i = 0; i < vWords.size(); i++) {
								// Make sure user has not requested to cancel the operation
								if (isAllowed(aFilter)) {
									break;
								}
								
								vWords.set(i, vWords.get(i).trim());
								
								String vPrefix = "";
								String vSuffix = vPrefix;
								
								if (!vInSpan) {
									vInSpan = vWords.get(i).endsWith("<span");
								}
								if (!vInSpan) {
									if (vWords.get(i).startsWith("|") && !vInWordsOfChrist) {
										vInWordsOfChrist = true;
										if (vWords.get(i).length() > 1) {
											vWords.set(i, vWords.get(i).substring(1));
											vPrefix = "<span class=\"wordsofchrist\">";
										} else {
											vWords.set(i, "");
											vPrefix = "<span class=\"wordsofchrist\">";
										}
									}
									if (vWords.get(i).endsWith("|") && vInWordsOfChrist) {
										vInWordsOfChrist = false;
										vSuffix = "</span>";
										vWords.set(i, vWords.get(i).substring(0, vWords.get(i).length() - 1));
									}
									
									String vStyleStart = "";
									String vStyleEnd = "";
									
									if (vShowHighlightsUnderlines) {
										Highlight vHighlight = vHighlights.get(i + 1);
										if (vHighlight != null) {
											int vHighlightColour = vHighlight.getVerse();
											vStyleStart = "<span style=\"background-color: rgba(" + android.graphics.Color.red(vHighlightColour) + "," + android.graphics.Color.green(vHighlightColour) + "," + android.graphics.Color.blue(vHighlightColour) + ",0.6);\">";
											vStyleEnd = "</span>";
										}
										
										Underline vUnderline = vUnderlines.get(i + 1);
										if (vUnderline != null) {
											int vUnderlineColour = vUnderline.getVerse();
											vStyleStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + android.graphics.Color.red(vUnderlineColour) + "," + android.graphics.Color.green(vUnderlineColour) + "," + android.graphics.Color.blue(vUnderlineColour) + ",0.6);\">";
											vStyleEnd = "</span>" + vStyleEnd;
										}
									}

									// Leading and trailing punctuation is removed first, then any
									// remaining non-word characters, before the search comparison.
									String vClean = vWords.get(i).replaceAll("^[!\"%'(),-./:;?[\\\\]{}]", "").replaceAll("[!\"%'(),-./:;?[\\\\]{}]$", "");
									if (!vCaseSensitive) {
										vClean = vClean.toUpperCase(Locale.ENGLISH);
									}
									vClean = vClean.replaceAll("[\\W]", "");
									if (aSearch != null && (aSearch.equals(vClean) || aSearch.startsWith(vClean + " ") || aSearch.indexOf(" " + vClean + " ") >= 0 || aSearch.endsWith(" " + vClean))) {
										vStyleStart = "<span class=\"searchterm\">" + vStyleStart;
										vStyleEnd += "</span>";
									}
									
									StringBuilder vFootnoteSB = new StringBuilder();
									StringBuilder vCrossReferenceSB = new StringBuilder();
									StringBuilder vConcordanceSB = new StringBuilder();
									
									ArrayList<HighlightData> vKeywords = vFootnotes.get((i + 1) + "");
									if (vKeywords != null) {
										for (HighlightData vKeyword : vKeywords) {
											vFootnoteSB.append("<span class=\"link\" onclick=\"window.location='internal://footnote?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
											try {
												vFootnoteSB.append(URLEncoder.encode(vKeyword.getNote().replaceAll("[']", "\\'"), "utf-8"));
											} catch (Exception e) {
												
											}
											vFootnoteSB.append("'\">");
											vFootnoteSB.append(vKeyword.getLabel());
											vFootnoteSB.append("</span> ");
										}
									}
									
									Map<String, ArrayList<CrossReference>> vGroup = vCrossReferences.get((i + 1) + "");
									if (vGroup != null) {
										Iterator<ArrayList<CrossReference>> vIterator = vGroup.values().iterator();
										while (vIterator.hasNext()) {
											ArrayList<CrossReference> vReferences = vIterator.next();
											// One link per label group: all targets of the group
											// go into the URL separated by &, and the group's
											// label is the visible text.
											vCrossReferenceSB.append("<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '");
											String vTitle = vReferences.get(0).getLabel();
											for (CrossReference vCrossRef : vReferences) {
												vCrossReferenceSB.append("&");
												vCrossReferenceSB.append(vCrossRef.getCrossRefDb());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefDivision());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefBook());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefChapter());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefVerse());
												vCrossReferenceSB.append(":");
												vCrossReferenceSB.append(vCrossRef.getCrossRefEndVerse());
											}
											vCrossReferenceSB.append("'\">");
											vCrossReferenceSB.append(vTitle);
											vCrossReferenceSB.append("</span> ");
										}
									}
									
									ArrayList<ConcordanceEntry> vEntries = vConcordance.get((i + 1) + "");
									if (vEntries != null) {
										for (ConcordanceEntry vEntry : vEntries) {
											if (aSearch != null && vEntry.getLabel().equals(aSearch)) {
												vStyleStart = "<span class=\"searchterm\">" + vStyleStart;
												vStyleEnd += "</span>";
											}
											vConcordanceSB.append("<span class=\"link\" onclick=\"window.location='internal://conlink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
											vConcordanceSB.append(vEntry.getDivision());
											vConcordanceSB.append(":");
											vConcordanceSB.append(vEntry.getLabel());
											vConcordanceSB.append(":");
											vConcordanceSB.append(getBookId());
											vConcordanceSB.append("'\">");
											vConcordanceSB.append(vEntry.getLabel());
											vConcordanceSB.append("</span> ");
										}
									}
									
									String vItalicStart;
									if (vWords.get(i).indexOf("{") >= 0) {
										vItalicStart = "<i>";
										vWords.set(i, vWords.get(i).replaceAll("[{]", ""));
									} else {
										vItalicStart = "";
									}
									String vItalicEnd;
									if (vWords.get(i).indexOf("}") >= 0) {
										vItalicEnd = "</i>";
										vWords.set(i, vWords.get(i).replaceAll("[}]", ""));
									} else {
										vItalicEnd = "";
									}

									// Style spans wrap only the word text inside its id span; the
									// superscript links follow it inside the same span.
									vWords.set(i, vPrefix + vItalicStart + "<span id=\"word" + (i + 1) + "\">" + vStyleStart + vWords.get(i).trim() + vStyleEnd + vFootnoteSB + vCrossReferenceSB + vConcordanceSB + "</span>" + vItalicEnd + vSuffix);							
								}
								vInSpan = vInSpan && vWords.get(i).indexOf("</span>") >= 0 && !vWords.get(i).endsWith("<span")? false : vInSpan;
							}
							break;
						default:
							break;
						}
						
						// Rebuild the line
						StringBuilder vBuilder = new StringBuilder();
						// Words are rejoined with single spaces, leaving a trailing space.
						for (String vItem : vWords) {
							vBuilder.append(vItem);
							vBuilder.append(" ");
						}
						vLine = vBuilder.toString();
					}  else {
						// If no links, but still "show WoC" add highlight span class now
						if (vShowWordsOfChrist) {
							// With link mode 0 the words-of-Christ spans are added here, since the
							// word loops did not run.
							vLine = markWordsOfChrist(vLine);
						}
					}
					
					// The versespan id bookId:division:book:chapter:verse is what
					// scrollToReference and highlightSelection look up.
					vLine = "<span class=\"versespan\" id=\"" + getBookId() + ":" + vVerseReference.getDivision() + ":" + vVerseReference.getBook() + ":" + vVerseReference.getChapter() + ":" + vVerseReference.getVerse() + "\">" + vColourStart + vLine + vColourEnd + "</span>";
				}
				
				// Clean up verse text
				vLine = vLine.replaceAll("[|]", "");
				vLine = vLine.replaceAll("<tr_", "<tr ");
				vLine = vLine.replaceAll("<td_", "<td ");

				if (vLinkMode != 0) {
					NarrativeReference vNoteReference = aHighlightCurrentVerse ? vVerseReference : (NarrativeReference) aPassage;
					// In link modes a dagger link follows verses with study notes; without
					// highlighting the check uses aPassage for every row.
					if (hasStudyNotes(vNoteReference)) {
						vLine += "<span onclick=\"window.location='internal://studynoteclick?'  + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + getBookId() + ":" + vNoteReference.getDivision() + ":" + vNoteReference.getBook() + ":" + vNoteReference.getChapter() + ":" + vNoteReference.getVerse() + "'\">\u2020</span>";
					}
				}
				
				vImageStart = vLine.indexOf("[img:");
				while(vImageStart >= 0) {
					vImageEnd = vLine.indexOf("]", vImageStart);
					vImageUri = vBibleDir + File.separator + vLine.substring(vImageStart + 5, vImageEnd - 5);
					if (!new File(vImageUri).exists()) {
						vImageUri = vBibleDir + File.separator + "." + vLine.substring(vImageStart + 5, vImageEnd);
					}
					vLine = vLine.substring(0, vImageStart) + "<center><img src=\"file://" + vImageUri + "\"/ " + "style=\"max-width: 80%%; max-height: 80%%; " + "-webkit-column-break-inside: avoid\" onclick=\"window.location='internal://imageview?" + vImageUri + "'\"></center><br/>" + vLine.substring(vImageEnd + 1);
					vImageStart = vLine.indexOf("[img:");
				}

				// Before verse 1 of a full document, Book Summary and Chapter Summary links appear
				// when text rows exist at chapter 0 and at verse 0 of this chapter respectively.
				if (vVerseReference.getVerse() == 1 &&  aFullDocument) {
					NarrativeReference vBookReference = (NarrativeReference) vVerseReference.copy();
					vBookReference.setChapter(0);
					vBookReference.setVerse(0);
					boolean vInRange = isInRange(vBookReference);
					vBookReference.setChapter(aPassage.getChapter());
					boolean vChapterRange = isInRange(vBookReference);
					if (vInRange) {
						vResult.append("<span class=\"summarylink\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vBookReference.getDivision() + ":" + vBookReference.getBook() + "'\">Book Summary</span>");
						if (vChapterRange) {
							vResult.append("&nbsp;&nbsp;");
						} else {
							vResult.append("<br/>");
						}
					}
					if (vChapterRange) {
						vResult.append("<span class=\"summarylink\" onclick=\"window.location='internal://chaptersummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vBookReference.getDivision() + ":" + vBookReference.getBook() + ":" + vBookReference.getChapter() + "'\">Chapter Summary</span></br>");
					}
				}
				
				if (aUseDefaultSizes) {
					// Empty spans with ids division:book:chapter:n are emitted for verse numbers
					// before the first row so scroll targets exist. vLastVerse becomes aPassage's
					// verse after the first row, so only that row emits them; a passage at verse 5
					// gives ids for verses 1 to 4.
					for (int i = vLastVerse + 1; i < aPassage.getVerse(); i++) {
						vResult.append("<span id=\"");
						vResult.append(aPassage.getDivision());
						vResult.append(":");
						vResult.append(aPassage.getBook());
						vResult.append(":");
						vResult.append(aPassage.getChapter());
						vResult.append(":");
						vResult.append(i);
						vResult.append("\"/>");
					}
				}
				vResult.append(vSubtitle);
				vResult.append(vSubsection);
				// Each verse gets a named anchor, any bookmark and note icons, and a verseselector
				// link whose href query findTopVerse reports.
				if (aHighlightCurrentVerse) {
					vResult.append("<a name=\"");
					vResult.append(getBookId());
					vResult.append(":");
					vResult.append(vVerseReference.getDivision());
					vResult.append(":");
					vResult.append(vVerseReference.getBook());
					vResult.append(":");
					vResult.append(vVerseReference.getChapter());
					vResult.append(":");
					vResult.append(vVerseReference.getVerse());
					vResult.append("\"");
					vResult.append("/>");
					vResult.append(vBookmarkHtml);
					vResult.append(vMarginNoteHtml);
					vResult.append("<a id=\"verseselector:");
					vResult.append(getBookId());
					vResult.append(":");
					vResult.append(vVerseReference.getDivision());
					vResult.append(":");
					vResult.append(vVerseReference.getBook());
					vResult.append(":");
					vResult.append(vVerseReference.getChapter());
					vResult.append(":");
					vResult.append(vVerseReference.getVerse());
					vResult.append("\" class=\"verseselector\" href=\"internal://verseclick?");
					vResult.append(getBookId());
					vResult.append(":");
					vResult.append(vVerseReference.getDivision());
					vResult.append(":");
					vResult.append(vVerseReference.getBook());
					vResult.append(":");
					vResult.append(vVerseReference.getChapter());
					vResult.append(":");
					vResult.append(vVerseReference.getVerse());
					vResult.append("\">");
					if (vVerseReference.getVerse() > 0) {
					}
					vResult.append("&nbsp;");
					vResult.append(" </a>");
				}
				vResult.append(vLine);
				if (aHighlightCurrentVerse) {
					// Paragraph mode keeps verses flowing separated by a space; otherwise each
					// verse ends its own paragraph.
					if (vParagraphMode) {
						vResult.append("&nbsp;");
					} else {
						vResult.append("<p/>");
					}
				}
				vLastVerse = aPassage.getVerse();
			}

			vCursor.close();
		}

		// The main div is closed only when default sizing opened it.
		if (aFullDocument) {
			if (aUseDefaultSizes) {
				vResult.append("</div>");
			}
			vResult.append("</body></html>");
		}
		
		vResult.toString();
		
		String vResultString;
		
		// Plain rendering strips italic braces and replaces each escaped sequence with the letters
		// shown; verse rendering wraps those letters in a smaller-font span and also converts sc
		// tags and underscore colspan forms.
		if (!aHighlightCurrentVerse) {
			vResultString = vResult.toString().replaceAll("[{]", "").replaceAll("[}]", "").replaceAll("\u1d0f\u0280\u1d05", "ORD").replaceAll("\u1d0f\u1d05", "OD").replaceAll("\u0299.\u1d04.", "B.C.").replaceAll("\u1d00.\u1d05.", "A.D.");
		} else {
			vResultString = vResult.toString().replaceAll("\u029f\u1d0f\u0280\u1d05", "L<span style=\"font-size: smaller;\">ORD</span>").replaceAll("\u1d0f\u0280\u1d05", "<span style=\"font-size: smaller;\">ORD</span>").replaceAll("\u1d0f\u1d05", "<span style=\"font-size: smaller;\">OD</span>").replaceAll("\u0299.\u1d04.", "<span style=\"font-size: smaller;\">B.C.</span>").replaceAll("\u1d00.\u1d05.", "<span style=\"font-size: smaller;\">A.D.</span>");
			vResultString = vResultString.replace("<sc>", "<span style=\"font-size: smaller;\">");
			vResultString = vResultString.replace("</sc>", "</span>");
			vResultString = vResultString.replace("<th_colspan", "<th colspan");
			vResultString = vResultString.replace("<td_colspan", "<td colspan");
		}
		// A render stopped through the filter returns null; only a completed one removes the
		// filter.
		if (isAllowed(aFilter)) {
			vResultString = null;
		} else {
			removeFilter(aFilter);
		}
			
		return vResultString;
	}

	@Override
	public String lookupVerse(String aTopic, int aBook) {
		String vResult = "";
		String[] vArguments = {aBook + "", aTopic};
		Cursor vCursor = getDatabase().rawQuery("SELECT Definition FROM Dictionary WHERE Division = ? AND Label = ?", vArguments);
		if (vCursor != null) {
			StringBuilder vNonNumeric = new StringBuilder();
			if (vCursor.moveToFirst()) {
				String vLine = vCursor.getString(0);
				vLine = "<strong>" + getBookInfo().getTitle() + "</strong><p/>" + vLine + getAuxiliaryDictionaryEntry(aTopic, aBook);
				String[] vWords = vLine.split(" ");
				for (String vItem : vWords) {
					String vNumber = vItem.replaceAll("[;),]", "");
					try {
						@SuppressWarnings("unused")
						int vTest = Integer.parseInt(vNumber);
						vNonNumeric.append("<span class=\"link\" onclick=\"window.location='internal://concrosslink?" + aBook + ":" + vNumber + ":" + getBookId() + "'\">" + vItem + "</span> ");
					} catch (Exception e) {
						vNonNumeric.append(vItem);
					}
					vNonNumeric.append(" ");
				}
				vResult = vNonNumeric.toString();
			}
			vCursor.close();
		}
		return vResult;
	}
	
	/**
	 * Concordance rows of one verse keyed by word number as a string, with labels trimmed; both
	 * link modes read it per word.
	 */
	public Map<String, ArrayList<ConcordanceEntry>> getConcordance(NarrativeReference aReference) {
		Map<String, ArrayList<ConcordanceEntry>> vResult = new HashMap<String, ArrayList<ConcordanceEntry>>();
		String[] vArguments = {aReference.getDivision() + "", aReference.getBook() + "", aReference.getChapter() + "", aReference.getVerse() + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label FROM Concordance WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word", vArguments);
		if (vCursor != null) {
			while (vCursor.moveToNext()) {
				ConcordanceEntry vConcordanceEntry = new ConcordanceEntry();
				vConcordanceEntry.setDivision(vCursor.getInt(0));
				vConcordanceEntry.setBook(vCursor.getInt(1));
				vConcordanceEntry.setChapter(vCursor.getInt(2));
				vConcordanceEntry.setVerse(vCursor.getInt(3));
				vConcordanceEntry.setWord(vCursor.getInt(4));
				vConcordanceEntry.setLabel(vCursor.getString(5).trim());
				String vWord = vConcordanceEntry.getWord() + "";
				ArrayList<ConcordanceEntry> vKeywords = vResult.get(vWord);
				if (vKeywords == null) {
					vKeywords = new ArrayList<ConcordanceEntry>();
				}
				vKeywords.add(vConcordanceEntry);
				vResult.put(vWord, vKeywords);
			}
			vCursor.close();
		}
		return vResult;
	}

	/**
	 * True when the verse row exists with non-empty text. With aSkipToQuery an empty verse is
	 * walked downward, rewriting aVerse, until a verse with text is found or verse 1 has been
	 * tried: verse 5 empty and verse 4 with text leaves aVerse at 4 and returns true. A missing
	 * row returns false without walking, and any exception ends the check with the value found so
	 * far.
	 */
	public boolean findVerseWithText(Passage aVerse, boolean aSkipToQuery) {
		boolean vResult = false;
		ensureOpen();
		try {
			if (isDatabaseOpen()) {
				// Check if this verse is in the database
				String[] vArguments = {aVerse.getDivision() + "", aVerse.getBook() + "", aVerse.getChapter() + "", aVerse.getVerse() + ""};
				Cursor vCursor = getDatabase().rawQuery("SELECT VerseText FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?", vArguments);
				if (vCursor != null) {
					if (vCursor.moveToFirst()) {
						vResult = !vCursor.getString(0).equals("");
						if (!vResult && aSkipToQuery) {
							int i = aVerse.getVerse();
							while (!vResult && --i > 0) {
								aVerse.setVerse(i);
								vResult = findVerseWithText(aVerse, false);
							}
						}
					}
					vCursor.close();
				}
			}
		} catch (Exception e) {
			
		}
		return vResult;
	}
	
	@Override
	public String[] getBookNamesInSection(int aSection) {
		ArrayList<String> vResult = new ArrayList<String>();
		String[] vArguments = {aSection + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT bn.Name FROM BookNames bn INNER JOIN SectionBooks sb ON sb.Division = bn.Division AND sb.Book = bn.Book WHERE Section = ?", vArguments);
		if (vCursor != null) {
			while (vCursor.moveToNext()) {
				vResult.add(vCursor.getString(0));
			}
			vCursor.close();
		}
		return vResult.toArray(new String[0]);
	}
	
	@Override
	public String getDivisionName(int aDivision) {
		String vResult = null;
		String[] vArguments = {aDivision + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames WHERE Division = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getString(0);
			}
			vCursor.close();
		}
		return vResult;
	}
	
	@Override
	public String getBookShortName(int aDivision, int aBook) {
		String vResult = null;
		String[] vArguments = {aDivision + "", aBook + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT ShortName FROM BookNames WHERE Division = ? AND Book = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getString(0);
			}
			vCursor.close();
		}
		return vResult;
	}
	
	/**
	 * Division 1 uses the bdb dictionary module, any other division the tgd one. The digits of
	 * aTopic become the verse of that module's current passage, so a topic such as "x42" selects
	 * entry 42, and that passage object is modified. A topic without digits throws, which is
	 * logged and leaves the result empty.
	 */
	public String getAuxiliaryDictionaryEntry(String aTopic, int aBook) {
		String vResult = "";
		try {
			SqliteBibleDatabase vAuxiliaryInterface = (SqliteBibleDatabase) BookFactory.getInstance().getBookOfType(aBook == 1? "bdb" : "tgd", "Dictionary");
			if (vAuxiliaryInterface != null) {
				Passage vTopic = vAuxiliaryInterface.getCurrentPassage();
				vTopic.setVerse(Integer.parseInt(aTopic.replaceAll("[^0-9]", "")));
				vResult = vAuxiliaryInterface.renderPassageWithNotes(vTopic, "Split", 200, 200, false, true, "", false, null);
				if (vResult != null && vResult.length() > 0) {
					vResult = "<hr/><strong>" + vAuxiliaryInterface.getBookInfo().getTitle() + "</strong><p/>" + vResult;
				}
			} else {
				vResult = "";
			}
		} catch (Exception e) {
			Log.e("Bible.getAuxiliaryDictionaryEntryForReference", "Unable to get entry", e);
		}
		return vResult;
	}

	@Override
	public boolean isInRange(Passage aVerse) {
		return findVerseWithText(aVerse, true);
	}

	@Override
	public int getBookCount(int aDivision) {
		int vResult = 0;
		String[] vArguments = {aDivision + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Book) FROM Content WHERE Division = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getInt(0);
			}
			vCursor.close();
		}
		return vResult;
	}

	@Override
	public int getChapterCount(int aDivision, int aBook) {
		int vResult = 0;
		String[] vArguments = {aDivision + "", aBook + ""};
		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Chapter) FROM Content WHERE Division = ? AND Book = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getInt(0);
			}
			vCursor.close();
		}
		return vResult;
	}

	@Override
	public String formatReference(Passage aVerse) {
		String vResult;
		if (isInRange(aVerse)) {
			int vBook = ((NarrativeReference) aVerse).getDivision();
			int vIndex = ((NarrativeReference) aVerse).getBook();
			int vChapter = ((NarrativeReference) aVerse).getChapter();
			int vVerse = ((NarrativeReference) aVerse).getVerse();
			String vBookName = getBookShortName(vBook, vIndex);
			vResult = vChapter == 0 ? vBookName + " Book Summary" : (vVerse != 0) ? (vBookName + " " + vChapter) : (vBookName + " Chapter Summary");
		} else {
			String vBookName = getBookInfo().getShortTitle();
			vResult = vBookName + " No passage for selected reference";
		}
		return vResult;
	}

	@Override
	public Passage resolvePassage(Passage aVerse) {
		ensureOpen();
		NarrativeReference vResult = (NarrativeReference) getCurrentPassage().copy();
		try {
			String[] vArguments = {aVerse.getDivision() + "", aVerse.getBook() + "", aVerse.getChapter() + "", aVerse.getVerse() + ""};
			Cursor vCursor = getDatabase().rawQuery("SELECT BaseDivision, BaseBook, BaseChapter, BaseVerse FROM Mapping WHERE Division = ? AND Book IN (0, ?) AND Chapter IN (0, ?) AND Verse IN (0, ?) ORDER BY BaseDivision DESC, BaseBook DESC, BaseVerse DESC", vArguments);
			if (vCursor != null) {
				if (vCursor.moveToFirst()) {
					vResult.setDivision(vCursor.getInt(0));
					vResult.setBook(vCursor.getInt(1));
					vResult.setChapter(vCursor.getInt(2));
					vResult.setVerse(vCursor.getInt(3));
					if (vResult.getBook() == 0) {
						// Zero base fields mean the mapping covers every book, chapter or verse,
						// so the input value carries over.
						vResult.setBook(aVerse.getBook());
					}
					if (vResult.getChapter() == 0) {
						vResult.setChapter(aVerse.getChapter());
					}
					if (vResult.getVerse() == 0) {
						vResult.setVerse(aVerse.getVerse());
					}
				} else {
					vResult.setDivision(aVerse.getDivision());
					vResult.setBook(aVerse.getBook());
					vResult.setChapter(aVerse.getChapter());
					vResult.setVerse(aVerse.getVerse());
				}
				vCursor.close();
			} else {
				vResult.setDivision(aVerse.getDivision());
				vResult.setBook(aVerse.getBook());
				vResult.setChapter(aVerse.getChapter());
				vResult.setVerse(aVerse.getVerse());
			}
		} catch (Exception e) {
			
		}
		return vResult;
	}

	@Override
	public String normalizeName(String aName) {
		String vResult = null;
		String[] vArguments = {aName};
		Cursor vCursor = getDatabase().rawQuery("SELECT Value FROM Definition WHERE Property = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getString(0);
			}
			vCursor.close();
		}
		return vResult;
	}

	@Override
	public Passage getLastPassage(Passage aVerse) {
		ensureOpen();
		NarrativeReference vResult = (NarrativeReference) getCurrentPassage();
		try {
			if (vResult.getBookId() == null) {
				vResult.setBookId(getBookId());
				vResult.setType("Bible");
			}
			String[] vArguments = {aVerse.getDivision() + "", aVerse.getBook() + "", aVerse.getChapter() + "", aVerse.getVerse() + ""};
			Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse FROM Mapping WHERE BaseDivision = ? AND BaseBook IN (0, ?) AND BaseChapter IN (0, ?) AND BaseVerse IN (0, ?)  ORDER BY Division DESC, Book DESC, Verse DESC", vArguments);
			if (vCursor != null) {
				if (vCursor.moveToFirst()) {
					vResult.setDivision(vCursor.getInt(0));
					vResult.setBook(vCursor.getInt(1));
					vResult.setChapter(vCursor.getInt(2));
					vResult.setVerse(vCursor.getInt(3));
					if (vResult.getBook() == 0) {
						vResult.setBook(aVerse.getBook());
					}
					if (vResult.getChapter() == 0) {
						vResult.setChapter(aVerse.getChapter());
					}
					if (vResult.getVerse() == 0) {
						vResult.setVerse(aVerse.getVerse());
					}
				} else {
					vResult.setDivision(aVerse.getDivision());
					vResult.setBook(aVerse.getBook());
					vResult.setChapter(aVerse.getChapter());
					vResult.setVerse(aVerse.getVerse());
				}
				vCursor.close();
			} else {
				vResult.setDivision(aVerse.getDivision());
				vResult.setBook(aVerse.getBook());
				vResult.setChapter(aVerse.getChapter());
				vResult.setVerse(aVerse.getVerse());
			}
			// A mapped reference without text is reported as 0:0:0:0; isInRange may first lower
			// its verse to one that has text.
			if (!isInRange(vResult)) {
				vResult.setDivision(0);
				vResult.setBook(0);
				vResult.setChapter(0);
				vResult.setVerse(0);
			}
		} catch (Exception e) {
			
		}
		return vResult;
	}

	@Override
	public Passage parsePassage(String aText) {
		Passage vResult = getCurrentPassage();
		String[] vArguments = {aText.replaceAll("[']", "''"), aText.replaceAll("[']", "''")};
		Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book FROM BookNames WHERE Name = ? OR ShortName = ?", vArguments);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult.setDivision(vCursor.getInt(0));
				vResult.setBook(vCursor.getInt(1));
				vResult.setChapter(1);
				vResult.setVerse(1);
			} else {
				vResult = null;
			}
			vCursor.close();
		} else {
			vResult = null;
		}
		return vResult;
	}
	
	@Override
	public int[] getVerseCounts() {
		int[] vResult;
		Cursor vCursor = getDatabase().rawQuery("SELECT COUNT(Division) FROM DivisionNames WHERE BibleTestament = 1", null);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = new int[vCursor.getInt(0)];
			} else {
				vResult = null;
			}
			vCursor.close();
			
			vCursor = getDatabase().rawQuery("SELECT Division FROM DivisionNames WHERE BibleTestament = 1", null);
			if (vCursor != null) {
				int i = 0;
				while (vCursor.moveToNext()) {
					vResult[i] = vCursor.getInt(0);
					i++;
				}
				vCursor.close();
			}
		} else {
			vResult = new int[0];
		}
		return vResult;
	}

	@Override
	public String[] getSectionNames() {
		ArrayList<String> vResult = new ArrayList<String>();
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM SectionNames", null);
		if (vCursor != null) {
			while (vCursor.moveToNext()) {
				vResult.add(vCursor.getString(0));
			}
			vCursor.close();
		}
		return vResult.toArray(new String[0]);
	}
	
	@Override
	public String[] getTitles() {
		ArrayList<String> vResult = new ArrayList<String>();
		Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames", null);
		if (vCursor != null) {
			while (vCursor.moveToNext()) {
				vResult.add(vCursor.getString(0));
			}
			vCursor.close();
		}
		return vResult.toArray(new String[0]);
	}
	
	@Override
	public int getDivisionCount() {
		int vResult = 0;
		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Division) FROM Content", null);
		if (vCursor != null) {
			if (vCursor.moveToFirst()) {
				vResult = vCursor.getInt(0);
			}
			vCursor.close();
		}
		return vResult;
	}
}
