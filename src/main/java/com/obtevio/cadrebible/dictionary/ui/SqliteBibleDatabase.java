package com.obtevio.cadrebible.dictionary.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseArray;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.a.BookmarkData;
import com.obtevio.cadrebible.a.HighlightData;
import com.obtevio.cadrebible.a.ReaderSettings;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqliteBibleDatabase extends BaseBook {

	/**
	 * Starts true and is cleared by hasStudyNotes when a StudyNote query or the closing of its
	 * cursor throws. No shown code sets it back to true, so study-note lookups stay off for the
	 * rest of this object's life.
	 */
	private boolean studyNotesAvailable = true;

	/**
	 * The query string goes to the base constructor and also becomes the second argument of a new
	 * DictionaryReference typed "Dictionary", which is installed as the current passage. Later
	 * lookups copy this object or change it in place.
	 */
	public SqliteBibleDatabase(String aQuery) throws InstantiationException {
		super(aQuery);
		setCurrentPassage(new DictionaryReference("Dictionary", aQuery));
	}

	/**
	 * Reads the Footnote rows of one verse and groups them by the Word column, written as a
	 * decimal string key. The renderer asks for key (i + 2) for the word at list index i, so the
	 * first word (index 0) looks up "2". A null cursor gives an empty map. The map's key order is
	 * not defined, but each list keeps cursor order, and the query sorts by Word.
	 */
	private Map<String, ArrayList<HighlightData>> getFootnotes(DictionaryReference aVerse) {
		Map<String, ArrayList<HighlightData>> vResult = new HashMap<String, ArrayList<HighlightData>>();

		String[] vArguments = new String[] { "" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse() };
		Cursor vList = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label, Footnote" +
				" FROM Footnote" +
				" WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?" +
				" ORDER BY Word", vArguments);
		if (vList == null) return vResult;

		while (vList.moveToNext()) {
			HighlightData vNote = new HighlightData();
			// Columns are copied by position into HighlightData fields: Division to start, Book to
			// end, Chapter to colour, Verse to row and Word to size, followed by label and note
			// text. The grouping key is read back through getSize and the text through getNote.
			vNote.setStart(vList.getInt(0));
			vNote.setEnd(vList.getInt(1));
			vNote.setColor(vList.getInt(2));
			vNote.setRow(vList.getInt(3));
			vNote.setSize(vList.getInt(4));
			vNote.setLabel(vList.getString(5));
			vNote.setNote(vList.getString(6));

			// Get or create, then put. The put stores the same list object each time, so every row
			// with the same Word value ends up in one list.
			ArrayList<HighlightData> vNotes = vResult.get(vNote.getSize() + "");
			if (vNotes == null) vNotes = new ArrayList<HighlightData>();
			vNotes.add(vNote);
			vResult.put(vNote.getSize() + "", vNotes);
		}
		vList.close();

		return vResult;
	}

	/**
	 * Reports whether any StudyNote range covers the verse. The verse is compared with the start
	 * and end bounds in the order division, book, chapter and verse, so a note spanning chapters
	 * or books is found too.
	 */
	private boolean hasStudyNotes(DictionaryReference aVerse) {
		boolean vResult = false;
		// Once a StudyNote query has thrown, the method returns false at once for every verse,
		// without touching the database.
		if (!studyNotesAvailable) return vResult;

		String[] vArguments = studyNoteArguments(aVerse);

		Cursor vCount;
		try {
			vCount = getDatabase().rawQuery("SELECT count(*)" +
					" FROM StudyNote" +
					" WHERE " + STUDY_NOTE_COVERS, vArguments);
	
			// A null cursor returns false but leaves the flag set, so the next verse queries
			// again. Only an exception turns study notes off.
			if (vCount == null) return vResult;
			if (vCount.moveToFirst() && vCount.getInt(0) > 0) {
				vResult = true;
			} else {
				vResult = false;
			}
		} catch (Exception vException) {
			// The query failed, so stop looking for study notes
			studyNotesAvailable = false;
			return false;
		}
		// Closing runs in its own try. A failure there still returns the answer found for this
		// verse, but turns off lookups for later verses.
		try {
			vCount.close();
		} catch (Exception vException) {
			studyNotesAvailable = false;
		}
		return vResult;
	}
	
	/**
	 * Reads the CrossReference rows of one verse into a two-level map. The outer key is the Word
	 * column as a string, matching the key scheme of getFootnotes. The inner key is the Label
	 * column, so each word's references are split by label. A null cursor gives an empty map. The
	 * renderer flattens each entry into "crossref=db:division:book:chapter:verse:endverse&".
	 */
	private Map<String, Map<String, ArrayList<ReaderSettings>>> getCrossReferences(DictionaryReference aVerse) {
		Map<String, Map<String, ArrayList<ReaderSettings>>> vResult = new HashMap<String, Map<String, ArrayList<ReaderSettings>>>();

		String[] vArguments = new String[] { "" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse() };
		Cursor vList = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label, CrossRefDb, CrossRefDivision, CrossRefBook, CrossRefChapter, CrossRefVerse, CrossRefEndVerse" +
				" FROM CrossReference" +
				" WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?" +
				" ORDER BY Word", vArguments);
		if (vList == null) return vResult;

		while (vList.moveToNext()) {
			// The ReaderSettings fields are filled by position, not by meaning: Division, Book,
			// Chapter and Verse go to font size, line spacing, margin and padding. Word goes to
			// text colour and Label to font name. The target database and reference go to
			// background name, page width, page height, top inset, bottom inset and side inset.
			ReaderSettings vCrossReference = new ReaderSettings();
			vCrossReference.setFontSize(vList.getInt(0));
			vCrossReference.setLineSpacing(vList.getInt(1));
			vCrossReference.setMargin(vList.getInt(2));
			vCrossReference.setPadding(vList.getInt(3));
			vCrossReference.setTextColor(vList.getInt(4));
			vCrossReference.setFontName(vList.getString(5));
			vCrossReference.setBackgroundName(vList.getString(6));
			vCrossReference.setPageWidth(vList.getInt(7));
			vCrossReference.setPageHeight(vList.getInt(8));
			vCrossReference.setTopInset(vList.getInt(9));
			vCrossReference.setBottomInset(vList.getInt(10));
			vCrossReference.setSideInset(vList.getInt(11));
			
			// An empty CrossRefDb is replaced by this book's id. The first part of every crossref
			// target therefore always names a book.
			if (vCrossReference.getBackgroundName().equals("")) vCrossReference.setBackgroundName(getBookId());
			
			// The Word column, held in the text colour field, becomes the outer key. A word with
			// labels "a" and "b" yields { "5": { "a": [...], "b": [...] } } when its Word value is
			// 5.
			String vColorKey = "" + vCrossReference.getTextColor();
			Map<String, ArrayList<ReaderSettings>> vCrossReferenceSet = vResult.get(vColorKey);
			if (vCrossReferenceSet == null) {
				vCrossReferenceSet = new HashMap<String, ArrayList<ReaderSettings>>();
			}
			ArrayList<ReaderSettings> vCrossReferenceColumn = vCrossReferenceSet.get(vCrossReference.getFontName());
			if (vCrossReferenceColumn == null) vCrossReferenceColumn = new ArrayList<ReaderSettings>();
			vCrossReferenceColumn.add(vCrossReference);
			vCrossReferenceSet.put(vCrossReference.getFontName(), vCrossReferenceColumn);
			vResult.put(vColorKey, vCrossReferenceSet);
		}
		
		vList.close();
		return vResult;
	}
	
	private String markWordsOfChrist(String aVerse) {
		List<String> vWords = Arrays.asList(aVerse.split(" "));
		boolean vWordsOfChrist = false;
		for (int vCounter = 0; vCounter < vWords.size(); vCounter++) {
			String vPrefix = "";
			String vPostfix = "";
			if (vWords.get(vCounter).startsWith("|") && !vWordsOfChrist) {
				vWordsOfChrist = true;
				if (vWords.get(vCounter).length() > 1) {
					vWords.set(vCounter, vWords.get(vCounter).substring(1));
					vPrefix = "<span class=\"wordsofchrist\">";
				} else {
					vWords.set(vCounter, "");
					vPrefix = "<span class=\"wordsofchrist\">";
				}
			}
			if (vWords.get(vCounter).endsWith("|") && vWordsOfChrist) {
				vPostfix = "</span>";
				vWords.set(vCounter, vWords.get(vCounter).substring(0, vWords.get(vCounter).length() - 1));
				vWordsOfChrist = false;
			}
			vWords.set(vCounter, vPrefix + vWords.get(vCounter) + vPostfix);
		}
		StringBuilder vResult = new StringBuilder();
		for (String vWord : vWords) {
			vResult.append(vWord);
			vResult.append(" ");
		}
		return vResult.toString();
	}
	
	/**
	 * Uses MAX(Verse) over the chapter's Content rows, so the highest verse number counts even
	 * when lower numbers are missing. It returns 0 when the query gives no cursor or no row.
	 */
	@Override
	public int verseCount(int aDivision, int aBook, int aChapter) {
		int vResult = 0;
		String[] vArguments = new String[] { "" + aDivision, "" + aBook, "" + aChapter };
		Cursor vCount = getDatabase().rawQuery("SELECT MAX(Verse) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ?", vArguments);
		if (vCount == null) return vResult;

		if (vCount.moveToFirst()) vResult = vCount.getInt(0);
		vCount.close();

		return vResult;
	}

    /**
     * Lists entry names only for books whose Definition table sets Topical or IsDictionary to "1".
     * It returns the total number of matching names together with one page of them, sorted by
     * VerseName. Pages are numbered from 1, and a non-positive aCount returns every match.
     */
    public QueryResult listVerseNames(int aCount, int aPage, String aFilter) {
        List<String> vResult = new ArrayList<>();
        int vResultCount = 0;

        // normalizeName gives null for a missing property, and "1".equals(null) is false. A book
        // with neither flag therefore gets a count of 0 and an empty array.
        if (!("1".equals(normalizeName("Topical")) || "1".equals(normalizeName("IsDictionary")))) {
            return new QueryResult(vResultCount, vResult.toArray(new String[0]));
        }

        int vCount = aCount;
        int vPage = aPage;
        String vWhere = "";
        if (aFilter != null && !"".equals(aFilter)) {
            // In the filter, each * becomes the SQL % wildcard and single quotes are doubled, and
            // the text is wrapped in % on both sides. For example, "lo*ve" gives WHERE VerseName
            // LIKE '%lo%ve%'.
            vWhere = "WHERE VerseName LIKE '%" + aFilter.replaceAll("[*]", "%").replace("'", "''") + "%'";
        }

        // The count uses the same WHERE clause without LIMIT. The total therefore covers every
        // match while the array holds one page.
        Cursor vCountResult = getDatabase().rawQuery("SELECT COUNT(*) FROM Content " + vWhere, null);
        if (vCountResult != null) {
            if (vCountResult.moveToFirst()) {
                vResultCount = vCountResult.getInt(0);
            }
            vCountResult.close();
        }

        // With aCount 20 and aPage 3 the suffix is " LIMIT 20 OFFSET 40", which returns the 41st
        // to 60th names. With aCount 0 no LIMIT is added.
        Cursor vCursor = getDatabase().rawQuery("SELECT VerseName FROM Content " + vWhere + " ORDER BY VerseName" + (vCount > 0 ? " LIMIT " + vCount + " OFFSET " + ((vPage - 1) * vCount) : ""), null);
        if (vCursor != null) {
            while (vCursor.moveToNext()) {
                vResult.add(vCursor.getString(0));
            }
            vCursor.close();
        }
        return new QueryResult(vResultCount, vResult.toArray(new String[0]));
    }

	/**
	 * Builds one SQL query from the term and the search preferences, counts its rows, then returns
	 * one page of matching verses. Terms such as "John 3:16" become a reference lookup. Otherwise
	 * a positive SearchStrongs searches Concordance labels, and otherwise SearchMode picks a text
	 * match on VerseText. A non-empty SearchSections list wraps the query so only the chosen
	 * sections, divisions or books remain.
	 */
	@Override
	public QueryResult search(String aSearchTerm, int aCount, int aOffset) {
		// Each setting is read from SharedPreferences, with the Utils default for the same key as
		// fallback.
		SharedPreferences vPreferences = Utils.getPreferences();
		boolean vCaseSensitive = vPreferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		boolean vWholeWords = vPreferences.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords"));
		int vSearchMode = vPreferences.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
		int vSearchStrongs = vPreferences.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs"));
		String vSearchSections = vPreferences.getString("SearchSections", Utils.getStringSetting("SearchSections"));
		String[] vSearchSectionsList = null;
		// SearchSections is a comma-separated list of section, division or book names. An empty or
		// missing value leaves the list null, so no section filter is applied.
		if (vSearchSections != null && vSearchSections.length() > 0) vSearchSectionsList = vSearchSections.split(",");
		// The locale only affects lower-casing inside the whole-word GLOB checks. It is Hebrew
		// when the IsHebrew property is "1" and English otherwise.
		Locale vSearchLocale = normalizeName("IsHebrew").equals("1") ? new Locale("he") : Locale.ENGLISH;
		// The search term is placed inside SQL string literals, so quotes are doubled
		aSearchTerm = aSearchTerm.replace("'", "''");

		ArrayList<Passage> vResult = new ArrayList<Passage>();
		String vQuery = "";

		// The pattern needs two or more ASCII letters, a space, and then digits:digits. In "1 John
		// 3:16 and Gen 1:1", find() matches "John 3:16" and then "Gen 1:1", and each match adds
		// one SELECT joined with UNION.
		Pattern vPattern = Pattern.compile("[A-Za-z]{2,} [0-9]{1,}:[0-9]{1,}");
		Matcher vMatcher = vPattern.matcher(aSearchTerm);
		if (vMatcher.find()) {
			String vBaseQuery = "SELECT c.Division, c.Book, c.Chapter, c.Verse " +
					"FROM Content c " +
					"INNER JOIN BookNames bn ON bn.Division = c.Division AND bn.Book = c.Book " +
					"WHERE (bn.Name LIKE '{0}%' OR bn.ShortName LIKE '{0}%') AND c.Chapter = {1} AND c.Verse = {2}";
	
			do {
				String vVerseText = aSearchTerm.substring(vMatcher.start(), vMatcher.end());
				// Splitting on a space or a colon gives three parts. "Gen 1:1" becomes ["Gen",
				// "1", "1"], which fill the name prefix, chapter and verse of the template.
				String[] vVerseParts = vVerseText.split("[ :]");
	
				vQuery += vBaseQuery.replace("{0}", vVerseParts[0]).replace("{1}", vVerseParts[1]).replace("{2}", vVerseParts[2]) + " UNION ";
			} while (vMatcher.find());
			// Drops the trailing " UNION ", which is exactly seven characters.
			vQuery = vQuery.substring(0, vQuery.length() - 7);
		} else if (vSearchStrongs > 0) {
			// A SearchSearchStrongs value above 2 uses the space-separated terms as they stand. A
			// term matches a label either exactly or with the label's first character removed, so
			// "430" finds both H430 and G430.
			if (vSearchStrongs > 2) {
				String vWhere = "'" + aSearchTerm.replaceAll(" ", "','") + "'";
				vQuery = "SELECT Division, Book, Chapter, Verse " +
						"FROM Concordance " +
						"WHERE TRIM(Label) IN (" + vWhere + ") " +
						"OR SUBSTR(TRIM(Label), 2) IN (" + vWhere + ")";
			} else {
				// SearchStrongs 1 adds "H" and SearchStrongs 2 adds "G" before every term. For
				// example, "430 7225" in mode 1 gives TRIM(Label) IN ('H430','H7225').
				String vPrefix = vSearchStrongs == 1 ? "H" : "G";
				String vWhere = "'" + vPrefix + aSearchTerm.replaceAll(" ", "','" + vPrefix) + "'";
				vQuery = "SELECT Division, Book, Chapter, Verse " +
						"FROM Concordance " +
						"WHERE TRIM(Label) IN (" + vWhere + ")";
			}
		} else {
			// A case-insensitive search uses LIKE with % wildcards, and a user's * becomes %. A
			// case-sensitive search uses GLOB with * wildcards, and a user's % becomes *.
			String vVerseCondition = "LIKE";
			String vWildCard = "%";
			String vSearchTermWildCard = aSearchTerm.replaceAll("[*]", "%");
			if (vCaseSensitive) {
				vVerseCondition = "GLOB";
				vWildCard = "*";
				vSearchTermWildCard = aSearchTerm.replaceAll("[%]", "*");
			}

			String vCondition = "";
			String[] vSearchSet = null;
			// SearchMode 0 matches any word, 1 matches every word, 2 matches the whole term as a
			// phrase, and 3 reads an and/or expression. Any other value leaves vQuery empty.
			switch(vSearchMode) {
				case 0:
					vCondition = " OR ";
					vSearchSet = vSearchTermWildCard.split("[ ]");
	
					StringBuilder vVerseTextConditionOr = new StringBuilder();
					String vMatchWholeWord = "";
					for (String vSearchWord : vSearchSet) {
						// Whole-word matching adds a GLOB that needs a character other than an
						// ASCII letter on each side of the word. When the search is not case
						// sensitive, both the text and the word are lower-cased for this check.
						if (vWholeWords) vMatchWholeWord = vCaseSensitive ?
							"AND VerseText GLOB '*[^A-Za-z]" +vSearchWord.replaceAll("[%]", "*") + "[^A-Za-z]*'" :
							"AND LOWER(VerseText) GLOB '*[^A-Za-z]" +vSearchWord.replaceAll("[%]", "*").toLowerCase(vSearchLocale) + "[^A-Za-z]*'";
						// For "love mercy", case-insensitive and without whole words, the loop
						// builds (VerseText LIKE '%love%' ) OR (VerseText LIKE '%mercy%' ) OR, and
						// the trailing joiner is cut below.
						vVerseTextConditionOr.append("(VerseText " + vVerseCondition + " '" + vWildCard + vSearchWord + vWildCard + "' " + vMatchWholeWord + ")" + vCondition);
					}
					// Removes the last joiner. The length test keeps an empty builder from being
					// cut below zero.
					if (vVerseTextConditionOr != null && vVerseTextConditionOr.length() > vCondition.length()) vVerseTextConditionOr.setLength(vVerseTextConditionOr.length() - vCondition.length());
					
					vQuery = "SELECT Division, Book, Chapter, Verse " +
							 "FROM Content c " +
							 "WHERE " + vVerseTextConditionOr;
					break;
				case 1:
					vCondition = " AND ";
					vSearchSet = vSearchTermWildCard.split("[ ]");
	
					StringBuilder vVerseTextConditionAnd = new StringBuilder();
					// vMatchWholeWord is declared in case 0 but its scope is the whole switch
					// block. Each later case resets it before it is used.
					vMatchWholeWord = "";
					for (String vSearchWord : vSearchSet) {
						if (vWholeWords) vMatchWholeWord = vCaseSensitive ?
							"AND VerseText GLOB '*[^A-Za-z]" +vSearchWord.replaceAll("[%]", "*") + "[^A-Za-z]*'" :
							"AND LOWER(VerseText) GLOB '*[^A-Za-z]" +vSearchWord.replaceAll("[%]", "*").toLowerCase(vSearchLocale) + "[^A-Za-z]*'";
						vVerseTextConditionAnd.append("(VerseText " + vVerseCondition + " '" + vWildCard + vSearchWord + vWildCard + "' " + vMatchWholeWord + ")" + vCondition);
					}
					if (vVerseTextConditionAnd != null && vVerseTextConditionAnd.length() > vCondition.length()) vVerseTextConditionAnd.setLength(vVerseTextConditionAnd.length() - vCondition.length());
					
					vQuery = "SELECT Division, Book, Chapter, Verse " +
							"FROM Content c " +
							"WHERE " + vVerseTextConditionAnd;
					break;
				case 2:
					// The phrase mode strips { and } from VerseText before matching, so a phrase
					// still matches when some of its words are wrapped in braces in the stored
					// text.
					vMatchWholeWord = "";
					if (vWholeWords) vMatchWholeWord = vCaseSensitive ?
						"AND replace(replace(VerseText, '}', ''), '{', '') GLOB '*[^A-Za-z]" + vSearchTermWildCard.replaceAll("[%]", "*") + "[^A-Za-z]*'" :
						"AND LOWER(replace(replace(VerseText, '}', ''), '{', '')) GLOB '*[^A-Za-z]" +vSearchTermWildCard.replaceAll("[%]", "*").toLowerCase(vSearchLocale) + "[^A-Za-z]*'";
					// For "in the beginning" without case sensitivity this gives WHERE
					// replace(replace(VerseText,...)) LIKE '%in the beginning%'.
					vQuery = "SELECT Division, Book, Chapter, Verse " +
							 "FROM Content c " +
							 "WHERE replace(replace(VerseText, '}', ''), '{', '') " + vVerseCondition + " '" + vWildCard + vSearchTermWildCard + vWildCard + "' " +
							 "" + vMatchWholeWord;
					break;
				case 3:
					StringBuilder vVerseTextConditionAdvanced = new StringBuilder();
					// The words AND/And and OR/Or become lower case, then the term is split
					// on " or " groups and, inside each, on " and " words. Spaces inside a word
					// become wildcards.
					vSearchSet = vSearchTermWildCard.replaceAll(" (AND|And) ", " and ").replaceAll(" (OR|Or) ", " or ").split("( or )");
	
					vMatchWholeWord = "";
					// For "faith and works or grace" the groups are "faith and works" and "grace".
					// The result is ((VerseText LIKE '%faith%' ) AND (VerseText LIKE '%works%' ))
					// OR ((VerseText LIKE '%grace%' )).
					for (String vSearchSets : vSearchSet) {
						vVerseTextConditionAdvanced.append("(");
						for (String vSearchWord : vSearchSets.split("( and )")) {
							if (vWholeWords) vMatchWholeWord = vCaseSensitive ?
							"AND VerseText GLOB '*[^A-Za-z]" +vSearchWord.replaceAll("[ ]", vWildCard) + "[^A-Za-z]*'" :
							"AND LOWER(VerseText) GLOB '*[^A-Za-z]" +vSearchWord.replaceAll("[ ]", vWildCard).toLowerCase(vSearchLocale) + "[^A-Za-z]*'";
							// Spaces left inside one and-word become wildcards, so "holy spirit"
							// matches '%holy%spirit%' and words in between are allowed.
							vVerseTextConditionAdvanced.append("(VerseText " + vVerseCondition + " '" + vWildCard + vSearchWord.replaceAll(" ", vWildCard) + vWildCard + "' " + vMatchWholeWord + ")" + " AND ");
						}
						if (vVerseTextConditionAdvanced != null && vVerseTextConditionAdvanced.length() > " AND ".length()) vVerseTextConditionAdvanced.setLength(vVerseTextConditionAdvanced.length() - " AND ".length());
						vVerseTextConditionAdvanced.append(") OR ");
					}
					// Removes the final ") OR " joiner's " OR " part. The closing parenthesis of
					// the last group stays.
					if (vVerseTextConditionAdvanced != null && vVerseTextConditionAdvanced.length() > " OR ".length()) vVerseTextConditionAdvanced.setLength(vVerseTextConditionAdvanced.length() - " OR ".length());
					
					vQuery = "SELECT Division, Book, Chapter, Verse " +
							"FROM Content c " +
							"WHERE " + vVerseTextConditionAdvanced;
					break;
			}
		}

		// Each listed name is tried first as a section, then as a division title, and last as a
		// single book. The alternatives are joined with OR.
		if (vSearchSectionsList != null && vSearchSectionsList.length > 0) {
			StringBuilder vSearchSectionsQuery = new StringBuilder();
			// getSectionNames and getTitles are matched by position. A section's list index plus
			// one is used as its Section number, and a title's index plus one as its Division
			// number.
			List<String> vBookNames = Arrays.asList(getSectionNames());
			List<String> vTitleNames = Arrays.asList(getTitles());
			for (String vSection : vSearchSectionsList) {
				if (vBookNames.contains(vSection)) {
					// Section name: restrict to each of its books
					String[] vChapterNames = getBookNamesInSection(vBookNames.indexOf(vSection) + 1);
					if (vChapterNames != null && vChapterNames.length > 0) {
						for (String vChapterName : vChapterNames) {
							// parsePassage returns the shared current passage with its division
							// and book overwritten and chapter and verse set to 1. A section
							// filter therefore also moves the current passage.
							DictionaryReference vChapterStart = (DictionaryReference) parsePassage(vChapterName);
							if (vChapterStart != null) {
								vSearchSectionsQuery.append("(Division = " + vChapterStart.getDivision() + " AND Book = " + vChapterStart.getBook() + ") OR ");
							}
						}
					}
				} else if (vTitleNames.contains(vSection)) {
					// Division name
					vSearchSectionsQuery.append("(Division = " + (vTitleNames.indexOf(vSection) + 1) + ") OR ");
				} else {
					// Single book name
					DictionaryReference vChapterStart = (DictionaryReference) parsePassage(vSection);
					// A name that matches no section, title or book name is skipped and adds no
					// condition.
					if (vChapterStart != null) {
						vSearchSectionsQuery.append("(c.Division = " + vChapterStart.getDivision() + " AND c.Book = " + vChapterStart.getBook() + ") OR ");
					}
				}
			}
			// Removes the trailing " OR ". If no name resolved, the builder stays empty and the
			// query is left unwrapped.
			if (vSearchSectionsQuery != null && vSearchSectionsQuery.length() > " OR ".length()) vSearchSectionsQuery.setLength(vSearchSectionsQuery.length() - " OR ".length());
			// The section filter is applied to the whole query as a subquery, so it limits every
			// OR or UNION alternative.
			if (vSearchSectionsQuery.length() > 0) vQuery = "SELECT Division, Book, Chapter, Verse FROM (" + vQuery + ") c WHERE (" + vSearchSectionsQuery + ")";
		}

		// Counts before LIMIT is appended, so the total reflects every match rather than the page.
		int vCount = 0;
		Cursor vCountResult = getDatabase().rawQuery(countQuery(vQuery), null);
		if (vCountResult != null) {
			if (vCountResult.moveToFirst()) vCount = vCountResult.getInt(0);
			vCountResult.close();
		}

		// aOffset is a page number starting at 1, not a row offset. With aCount 25 and aOffset 2
		// the query skips 25 rows.
		vQuery += " LIMIT " + aCount + " OFFSET " + ((aOffset - 1) * aCount);
		Cursor vList = getDatabase().rawQuery(vQuery, null);
		if (vList == null) {
			return new QueryResult(vCount, vResult.toArray(new Passage[0]));
		}

		while (vList.moveToNext()) {
			// Each hit is a new DictionaryReference carrying this book's id. A null cursor still
			// returns the count computed above, with no passages.
			DictionaryReference vVerse = new DictionaryReference("Dictionary", getBookId());
			vVerse.setDivision(vList.getInt(0));
			vVerse.setBook(vList.getInt(1));
			vVerse.setChapter(vList.getInt(2));
			vVerse.setVerse(vList.getInt(3));

			vResult.add(vVerse);
		}
		vList.close();

		return new QueryResult(vCount, vResult.toArray(new Passage[0]));
	}

	/**
	 * Reads the long name from BookNames. It returns null when there is no cursor or no matching
	 * row.
	 */
	@Override
	public String getBookName(int aDivision, int aBook) {
		String vResult = null;
		String[] vArguments = new String[] { "" + aDivision, "" + aBook };
		Cursor vBookName = getDatabase().rawQuery("SELECT Name FROM BookNames WHERE Division = ? AND Book = ?", vArguments);
		if (vBookName == null) return vResult;

		if (vBookName.moveToFirst()) vResult = vBookName.getString(0);
		vBookName.close();

		return vResult;
	}

	/** {@inheritDoc} */
	@Override
	public String formatPassage(Passage aDictionaryWord, String aPreferencePrefix, int aWidth, int aHeight, boolean aStandAlone, boolean aHyperlink, String aCurrentlySelectedWord, String aReplaceTerms) {
		// Delegates with aShowAttachments false. The content query is then limited to the
		// passage's own verse, and the chapter-level extras are left out.
		return renderPassageWithNotes(aDictionaryWord, aPreferencePrefix, aWidth, aHeight, aStandAlone, aHyperlink, aCurrentlySelectedWord, false, aReplaceTerms);
	}

	/**
	 * Same as formatPassageFull with aStudyNotes fixed to true. Embedded link and notelink tags
	 * therefore become clickable spans.
	 */
	public String renderPassageWithNotes(Passage aDictionaryWord, String aPreferencePrefix, int aWidth,
			int aHeight, boolean aStandAlone, boolean aHyperlink, String aCurrentlySelectedWord,
			boolean aShowAttachments, String aReplaceTerms) {
		return formatPassageFull(aDictionaryWord, aPreferencePrefix, aWidth, aHeight, aStandAlone, aHyperlink, aCurrentlySelectedWord, aShowAttachments, true, aReplaceTerms);
	}
	
	/** {@inheritDoc} */
	@Override
	public String formatPassageFull(Passage aDictionaryWord, String aPreferencePrefix, int aWidth, int aHeight, boolean aStandAlone, boolean aHyperlink, String aCurrentlySelectedWord, boolean aShowAttachments, boolean aStudyNotes, String aReplaceTerms) {
		// Builds the HTML for one verse or, when aShowAttachments is set, a whole chapter.
		// addFilter runs first. isAllowed is checked in both loops and, when it returns true, the
		// loops stop and the method returns null. Otherwise removeFilter runs before returning.
		// aDictionaryWord can be changed in place, both here and through isInRange.
		addFilter(aReplaceTerms);

		// Opens the database if it is not open yet, so this method can be the first call that
		// touches it.
		if (!isDatabaseOpen()) openDatabase();

		// In chapter mode, a chapter or verse of 0 is replaced by 1:1 on the caller's passage
		// object. The same object also becomes the current passage when the current one has a zero
		// chapter or verse.
		if (aShowAttachments &&
			 (aDictionaryWord.getChapter() == 0 || aDictionaryWord.getVerse() == 0)) {
			aDictionaryWord.setChapter(1);
			aDictionaryWord.setVerse(1);
			if (getCurrentPassage().getChapter() == 0 || getCurrentPassage().getVerse() == 0) setCurrentPassage(aDictionaryWord);
		}

		SharedPreferences vPreferences = Utils.getPreferences();
		// Display keys are prefixed with aPreferencePrefix, so each view keeps its own font, theme
		// and navigation settings. The Utils default for the same key is the fallback.
		int vFontSize = vPreferences.getInt(aPreferencePrefix + "FontSize", Utils.getIntSetting(aPreferencePrefix + "FontSize"));
		String vFontName = vPreferences.getString(aPreferencePrefix + "FontName", Utils.getStringSetting(aPreferencePrefix + "FontName"));
		String vSelectedTheme = vPreferences.getString(aPreferencePrefix + "SelectedTheme", Utils.getStringSetting(aPreferencePrefix + "SelectedTheme"));
		// The selected theme name picks a "Themes_" settings string. Utils parses that string into
		// a map, and the individual colours are read from the map.
		Map<String, Object> vTheme = Utils.getSettings(vPreferences.getString("Themes_" + vSelectedTheme, Utils.getStringSetting("Themes_" + vSelectedTheme)));
		int vBackgroundColor = Utils.parseColour(vTheme, "BackgroundColour", false);
		int vFontColor = Utils.parseColour(vTheme, "TextColour", false);
		int vHighlightColor = Utils.parseColour(vTheme, "VerseNumberColour", false);
		int vWordsOfChristColor = Utils.parseColour(vTheme, "WordsOfChristColour", false);
		int vLinkColor = Utils.parseColour(vTheme, "LinkColour", false);
		int vSearchColor = Utils.parseColour(vTheme, "SearchHighlightColour", false);
		boolean vParagraphMode = vPreferences.getBoolean(aPreferencePrefix + "ParagraphMode", Utils.getBooleanSetting(aPreferencePrefix + "ParagraphMode"));
		boolean vHeadings = vPreferences.getBoolean(aPreferencePrefix + "ChapterHeadings", Utils.getBooleanSetting(aPreferencePrefix + "ChapterHeadings"));
		int vNavMode = vPreferences.getInt(aPreferencePrefix + "NavMode", Utils.getIntSetting(aPreferencePrefix + "NavMode"));
		// vColumns is 1 only when NavMode is 1. In the paged layout it sets the column width to a
		// third of aWidth and the page step to about half.
		int vColumns = (vNavMode == 1 ? 1 : 0);
		boolean vShowAttachments = vPreferences.getBoolean(aPreferencePrefix + "ShowAttachments", Utils.getBooleanSetting(aPreferencePrefix + "ShowAttachments"));
		boolean vMarkWordsOfChrist = vPreferences.getBoolean(aPreferencePrefix + "ShowWordsOfChrist", Utils.getBooleanSetting(aPreferencePrefix + "ShowWordsOfChrist"));
		boolean vShowHighlightsUnderlines = vPreferences.getBoolean(aPreferencePrefix + "ShowHighlightsUnderlines", Utils.getBooleanSetting(aPreferencePrefix + "ShowHighlightsUnderlines"));
		int vSwipeSensitivity = Utils.getPreferences().getInt("SwipeSensitivity", Utils.getIntSetting("SwipeSenstivity"));
		boolean vCaseSensitive = vPreferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		// Without case sensitivity the selected word is upper-cased in English. Each rendered word
		// is upper-cased the same way before comparison, so "Lord" and "LORD" match.
		if (!vCaseSensitive && aCurrentlySelectedWord != null) aCurrentlySelectedWord = aCurrentlySelectedWord.toUpperCase(java.util.Locale.ENGLISH);

		String vLibraryDir = Utils.getLibraryDirectory();
    	// Images named in the text are looked up in a folder named after this book's id under the
    	// library directory.
    	String vImagePath = vLibraryDir + File.separator + getBookId();

		StringBuilder vBuffer = new StringBuilder();
		int vBookNumber;
		int vChapterNumber;

		int vFirstVerse;

		// Colours are formatted as at least six hex digits for CSS. For example, 0x00ff00 becomes
		// "00ff00".
		String vBackgroundHex = String.format("%06x", vBackgroundColor);
		String vHighlightHex = String.format("%06x", vHighlightColor);
		String vSearchHex = String.format("%06x", vSearchColor);
		String vWordsOfChristHex = String.format("%06x", vWordsOfChristColor);
		String vLinkHex = String.format("%06x", vLinkColor);

		// Write out the HTML header
		if (aStandAlone) {
			// A stand-alone page gets a full head with styles and scripts. The "selected" and
			// "deselected" classes fade the verse background to the font colour and back over 0.4
			// s.
			vBuffer.append("<html><head><meta name=\"viewport\" content=\"\"/><style type=\"text/css\">" +
					".selected {background: #" + String.format("%06x", vFontColor) + "; -webkit-transition: background 0.4s linear;}" +
					" .deselected {background: #" + vBackgroundHex + "; -webkit-transition: background 0.4s linear;}");
			// NavMode above 1 builds a vertically scrolling page. NavMode 0 or 1 builds a page
			// laid out in CSS columns that scrolls sideways.
			if (vNavMode > 1) {
				// Fonts whose name does not start with "Droid" are declared through @font-face
				// from the app's font assets. An empty name falls back to DejaVuSans.
				if (!vFontName.startsWith("Droid")) {
					if (!vFontName.equals("")) {
						vBuffer.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					} else {
						vFontName = "DejaVuSans";
						vBuffer.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}
				// The body style sets margins, colours, font size and line height. It also sets
				// right-to-left direction when the IsHebrew property is "1".
				vBuffer.append("body, table " +
							"{margin: 8px; padding: 0; color: #" + String.format("%06x", vFontColor) + "; background-color: #" + vBackgroundHex + "; " +
								"font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; " + (normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "") + "; " +
								"line-height: 1.4;} " +
							"a:link {color: #" + vHighlightHex + "; text-decoration: none; font-weight: bold;} " +
							"a:visited {color: #" + vHighlightHex + "} " +
							"a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;}" +
							" span.searchterm {color: #" + vSearchHex + "}");
    			// The wordsofchrist class always appears in the text, but it only gets its theme
    			// colour when the ShowWordsOfChrist setting is on.
    			if (vMarkWordsOfChrist) vBuffer.append(" span.wordsofchrist {color: #" + vWordsOfChristHex + "}");
    			vBuffer.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + vLinkHex + ";}");
				switch (1) {
					case 1:
				    	vBuffer.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + vLinkHex + ";}");
						break;
					case 2:
				    	vBuffer.append(" span.link {color: #" + vLinkHex + "; vertical-align: super; font-size: 75%}");
						break;
				}
				vBuffer.append(".contentdiv {padding-right:15px}");
				vBuffer.append("</style>");
				vBuffer.append("<script src='jquery.js'></script>");
				vBuffer.append("<script src='rangy-core.js'></script>");
				vBuffer.append("<script src='rangy-serializer.js'></script>");
				vBuffer.append("<script src='android.selection.js'></script>");
				// These globals are shared by every function below. mTimeoutHandle drives the
				// scroll debounce, mLastOffset remembers the previous scroll position for prefetch
				// direction, and the touch fields record where a gesture began.
				vBuffer.append("<script type=\"text/javascript\">" +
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
				// Debounce: each scroll event restarts a 100 ms timer. findTopVerse therefore runs
				// only once scrolling has paused for 100 ms.
				vBuffer.append("function waitForScrollToStop(aEvent) {" +
						"if (mTimeoutHandle !== null) {" +
							"clearTimeout(mTimeoutHandle);" +
						"} " +
						"mTimeoutHandle = setTimeout(findTopVerse, 100);" +
					"}");
				vBuffer.append("function findTopVerse() {" +
						"mTimeoutHandle = null; " +
						"window.onscroll = function(){}; " +
						"try {" +
							"var vTopElement = null; " +
							"var vLinkElements = document.getElementsByClassName('verseselector'); " +
							"for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {" +
								"if (vLinkElements[i].offsetTop >= document.body.scrollTop) {" +
									"vTopElement = vLinkElements[i]" +
								"}" +
							"} " +
							"if (vTopElement != null) {" +
								"var vHref = vTopElement.getAttribute('href'); " +
								"/*setTimeout(checkPrefetch, 50);*/ " +
								"window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);" +
							"} else {" +
								"/*window.onscroll = scrolling;*/" +
							"}" +
						"} catch (err) {" +
							"console.log(err.message);" + 
						"}" +
					"} /*END findTopVerse*/");
				// With NavMode 3 or above, checkPrefetch does nothing. Otherwise it asks the host
				// for the following block when the following div reaches the top or the page
				// bottom while scrolling down, and for the leading block at the top while
				// scrolling up.
				if (vNavMode >= 3) {
					vBuffer.append("function checkPrefetch(){}");
				} else {
		    		vBuffer.append("function checkPrefetch() {" +
							"try {" +
								"if (true/*!mNoRefresh*/) {" +
									"var vMainOffset = document.getElementById('main').getBoundingClientRect().top; " +
									"var vFollowingDiv = document.getElementById('following'); " +
									"var vLeadingDiv = document.getElementById('leading'); " +
									"var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().top); " +
									"var vFollowingBottom = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? document.body.scrollHeight : vFollowingDiv.getBoundingClientRect().bottom); " +
									"/*console.log('Following Offset: ' + vFollowingOffset + '; Following Bottom: ' + vFollowingBottom + '; Scroll Bottom: ' + (window.pageYOffset + document.body.clientHeight));*/ " +
									"if ((vFollowingOffset < 100 || window.pageYOffset + document.body.clientHeight >= vFollowingBottom) && window.pageYOffset > mLastOffset) {" +
										"/*mNoRefresh = true;*/ " +
										"window.location='internal://prefetch?following&' + mLastFollowing;" +
									"} else if ((window.pageYOffset == 0 || (vMainOffset > 100 || typeof vLeadingDiv == 'undefined')) && window.pageYOffset < mLastOffset) {" +
										"/*mNoRefresh = true;*/ " +
										"window.location='internal://prefetch?leading&' + mLastLeading;" +
									"} " +
									"mLastOffset = window.pageYOffset;/*mCurrentOffset*/; " +
									"if (true/*!mNoRefresh*/) {" +
										"/*window.onscroll = scrolling;*/" +
									"}" +
								"}" +
							"} catch (err) {" +
								"console.log(err.message);" +
							"}" +
					"} /*END checkPrefetch*/");
				}
				vBuffer.append("function selectVerse(aId) {" +
						"document.getElementById(aId).style.color = '#" + String.format("%06x", vHighlightColor) + "';" +
					"} /*END selectVerse*/");
				vBuffer.append("function deselectVerse(aId) {" +
						"document.getElementById(aId).style.color = '#" + String.format("%06x", vHighlightColor) + "';" +
					"} /*END deselectVerse*/");
				vBuffer.append("function snapToColumn() {" +
						"/*place holder*/" +
					"} /*END snapToColumn*/ ");
				// Finds the target by its "verseselector:" id, falling back to the verse span id.
				// It scrolls only when the element is outside the viewport, moving its top to the
				// top of the view. For example, an element at 850 in a 600-pixel view adds 850 to
				// the offset. aStop suppresses the topreference report.
				vBuffer.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {" +
						"/*console.log('scrollToRef: ' + aReference);*/ " +
						"try {" +
							"var vElement = document.getElementById(\"verseselector:\" + aReference); " +
							"if (vElement == null) {" +
								"vElement = document.getElementById(aReference);" +
							"} " +
							"console.log('Element is ' + vElement); " +
							"if (vElement != null && typeof vElement != 'undefined') {" +
								"if (true/*!mNoRefresh*/) {" +
									"window.onscroll = function () {};" +
								"} " +
								"mCurrentOffset = window.pageYOffset; " +
								"var vElementTop = vElement.getBoundingClientRect().top; " +
								"console.log('Element top: ' + vElementTop + '; ClientHeight: ' + document.body.clientHeight); " +
								"if (vElementTop < 0 || vElementTop > document.body.clientHeight) {" +
									"mCurrentOffset += vElementTop; " +
									"window.scrollTo(0, mCurrentOffset); " +
									"snapToColumn();" +
								"} " +
								"mCurrentOffset = window.pageYOffset; " +
								"if (!aStop) {" +
									"window.location='internal://topreference?' + aReference;" +
								"} " +
								"if (true/*!mNoRefresh*/) {" +
									"/*window.onscroll = scrolling;*/" +
								"}" +
							"} " +
							"if (aHighlight) {" +
								"highlightSelection(aReference);" +
							"}" +
						"} catch (err) {" +
							"console.log(err.message);" +
						"}" +
					"} /*END scrollToReference*/");
				// A wrapper that always reports the new top reference to the host.
				vBuffer.append("function scrollToReference(aReference, aHighlight) {" +
						"scrollToReferenceSafely(aReference, aHighlight, false)" + 
					"};");
				// The flash runs in two steps. A span whose class is exactly "versespan" gets
				// "selected", and 400 ms later the same function finds "versespan selected" and
				// switches it to "versespan deselected". Without attachments the function is
				// empty.
				if (aShowAttachments) {
					vBuffer.append("function highlightSelection (aReference) {" +
							"var vElement = document.getElementById(aReference); " +
							"if (typeof vElement != 'undefined' && vElement != null) {" +
								"if (vElement.className == 'versespan') {" +
									"vElement.className += ' selected'; " +
									"setTimeout(function() {" +
										"highlightSelection(aReference)" +
									"}, 400);" +
								"} else if (vElement.className == 'versespan selected') {" +
									"vElement.className = 'versespan deselected';" +
								"}" +
							"}" +
						"}");
				} else {
					vBuffer.append("function highlightSelection (aReference) {}");
				}
				// From NavMode 3 upward, touch start records the position and whether the page was
				// at the top or bottom. Touch end decides between paging, reporting the top verse,
				// and waiting for the scroll to stop.
				if (vNavMode >= 3) {
		    		vBuffer.append("function onTouchStart(aEvent) {" +
		    					"mTouchStartX = aEvent.changedTouches[0].screenX; " +
		    					"mTouchStartY = aEvent.changedTouches[0].screenY; " +
		    					"mTouchAtTop = document.body.scrollTop == 0; " +
		    					"mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;" +
		    				"}");
		    		vBuffer.append("function onTouchEnd(aEvent) {" +
		    					"mTouchEndWorkAround = false; " + 
		    					"var vTouchEndX = aEvent.changedTouches[0].screenX; " +
		    					"var vTouchEndY = aEvent.changedTouches[0].screenY; " +
		    					"respondToTouchEnd(vTouchEndX, vTouchEndY);" +
		    				"}");
		    		// A swipe counts only when vertical movement stays within 96 pixels and
		    		// horizontal movement exceeds SwipeSensitivity. With a sensitivity of 80,
		    		// moving from x 300 to x 200 requests pageforward, and moving from x 200 to x
		    		// 300 requests pageback.
		    		if (vSwipeSensitivity > 0) {
		    			vBuffer.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" + 
									"if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {" +
										"if (aTouchEndX < mTouchStartX - " + vSwipeSensitivity + ") {" +
											"window.location='internal://pageforward';" +
										"} else if (aTouchEndX > mTouchStartX + " + vSwipeSensitivity + ") {" +
											"window.location='internal://pageback';" +
										"} else {" +
											"findTopVerse();" +
										"}" +
					    			"} else if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {" +
									"findTopVerse();/*window.location='internal://pageback';*/" +
								"} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
		    					"findTopVerse();/*window.location='internal://pageforward';*/" +
		    					"} else {" +
		    					"waitForScrollToStop(null); " +
		    					"window.onscroll = waitForScrollToStop;" +
		    				"} " +
							"mTouchAtTop = false; " +
							"mTouchAtBottom = false;" +
						"}");
		    		} else {
		    			// A sensitivity of 0 or less has no swipe paging. Every touch end reports
		    			// the top verse at once, then follows the same top, bottom and scroll
		    			// checks.
		    			vBuffer.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
	    							"findTopVerse(); " +
									"if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {" +
										"findTopVerse();/*window.location='internal://pageback';*/" +
									"} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
				    					"findTopVerse();/*window.location='internal://pageforward';*/" +
				    				"} else {" +
				    					"waitForScrollToStop(null); " +
				    					"window.onscroll = waitForScrollToStop;" +
				    				"} " +
									"mTouchAtTop = false; " +
									"mTouchAtBottom = false;" +
								"}");
		    		}
		    		vBuffer.append("addEventListener('touchstart', onTouchStart);");
		    		vBuffer.append("addEventListener('touchend', onTouchEnd);");
				} else {
		    		// NavMode 2 detects a fling. After a touch that moved, onscroll is attached
		    		// again, and 50 ms later checkNoFling reports the top verse only if no scroll
		    		// has started a debounce timer.
		    		vBuffer.append("function checkNoFling() {" +
							"if (mTimeoutHandle === null) {" +
								"findTopVerse();" +
							"}" +
						"}");
		    		vBuffer.append("function onTouchStart(aEvent) {" +
		    					"mScrolledAfterTouch = false; " +
		    					"if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {" +
		    						"clearTimeout(mTimeoutHandle); " +
		    						"mTimeoutHandle = null;" +
		    					"}" +
		    				"}");
		    		vBuffer.append("function onTouchEnd(aEvent) {" +
		    					"if (mTouchMoved) {" +
		    						"window.onscroll = waitForScrollToStop; " +
		    						"setTimeout(checkNoFling, 50);" +
		    					"}" +
		    				"}");
		    		vBuffer.append("function onTouchMove(aEvent) {" +
		    					"mTouchMoved = true;" +
		    				"}");
		    		vBuffer.append("addEventListener('touchstart', onTouchStart);");
		    		vBuffer.append("addEventListener('touchend', onTouchEnd);");
		    		vBuffer.append("addEventListener('touchmove', onTouchMove);");
					vBuffer.append("addEventListener('touchcancel', findTopVerse);");
				}
				// When the passage has a verse, NavMode 3 or above scrolls to it and flashes it on
				// load without reporting a top reference. Lower modes ask the host for the leading
				// block. The id passed matches the verseselector ids written for each verse.
				if (aDictionaryWord.getVerse() > 0) {
					if (vNavMode >= 3) {
			    		vBuffer.append("window.onload = function() {" +
		    					"scrollToReferenceSafely('" + aDictionaryWord.getBookId() + ":" + aDictionaryWord.getDivision() + ":" + aDictionaryWord.getBook() + ":" + aDictionaryWord.getChapter() + ":" + aDictionaryWord.getVerse() + "', true, true);" +
		    				"} </script></head><body>" + (aShowAttachments ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					} else {
			    		vBuffer.append("window.onload = function() {" +
		    					"/*window.onscroll = scrolling;*/ " +
	    						"window.location='internal://prefetch?leading';" +
		    				"} </script></head><body>" + (aShowAttachments ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					}
				} else {
					vBuffer.append("window.onload = function() {" +
	    					"/*window.onscroll = scrolling;*/" +
	    				"} </script></head><body>" + (aShowAttachments ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			} else {
				// The paged layout repeats the font logic but lays the body out in CSS columns.
				// All its scripts therefore track horizontal offsets.
				if (!vFontName.startsWith("Droid")) {
					if (!vFontName.equals("")) {
						vBuffer.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					} else {
						vFontName = "DejaVuSans";
						vBuffer.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}
				// The column width is aWidth - 10 with a 10-pixel gap, or aWidth / 3 when vColumns
				// is set. With aWidth 600 that gives 590-pixel columns. The leading, main and
				// following blocks each begin a new column.
				vBuffer.append("body, table " +
							"{color: #" + String.format("%06x", vFontColor) + "; background-color: #" + vBackgroundHex + "; " +
								"font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; " +
								"-webkit-column-width: " + (vColumns != 0 ? aWidth / 3 : aWidth - 10) + "px; " +
								"-webkit-column-gap: 10px; -webkit-transition: -webkit-transform 250ms; " +
								(normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "") + "; " +
								"line-height: 1.4} " +
							"#leading, #main, #following {-webkit-column-break-after: always} " +
							"a:link {color: #" + String.format("%06x", vHighlightColor) + "; text-decoration: none; font-weight: bold;} " +
							"a:visited {color: #" + String.format("%06x", vHighlightColor) + "}  " +
							"a.verseselector {-webkit-touch-callout: none} " +
							"span.searchterm {color: #" + vSearchHex + "}");
    			if (vMarkWordsOfChrist) vBuffer.append(" span.wordsofchrist {color: #" + vWordsOfChristHex + "}");
    			vBuffer.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + vLinkHex + ";}");
				switch (1) {
					case 1:
				    	vBuffer.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + vLinkHex + ";}");
						break;
					case 2:
				    	vBuffer.append(" span.link {color: #" + vLinkHex + "; vertical-align: super; font-size: 75%}");
						break;
				}
				vBuffer.append("</style>");
				vBuffer.append("<script src='jquery.js'></script>");
				vBuffer.append("<script src='rangy-core.js'></script>");
				vBuffer.append("<script src='rangy-serializer.js'></script>");
				vBuffer.append("<script src='android.selection.js'></script>");
				vBuffer.append("<script type=\"text/javascript\">" +
						"var mLastFollowing = ''; " +
						"var mLastLeading = ''; " +
						"/*var mNoRefresh = false;*/ " +
						"var mLastOffset = 0; " +
						"var mCurrentOffset = 0; " + 
						"var mTimeoutHandle = null; " +
						"var mTouchMoved = false;");
				vBuffer.append("function waitForScrollToStop(aEvent) {" +
						"if (mTimeoutHandle !== null) {" +
							"clearTimeout(mTimeoutHandle);" +
						"} " +
						"mTimeoutHandle = setTimeout(findTopVerse, 100);" +
					"}");
				// Picks the first verse link that is not left of the view. If that link sits more
				// than 100 pixels in, the link before it is used instead, because that verse began
				// in an earlier column and continues at the top of this one.
				vBuffer.append("function findTopVerse() {" +
						"mTimeoutHandle = null; " +
						"window.onscroll = function(){}; " +
						"try{" +
							"var vTopElement = null; " +
							"var vLinkElements = document.getElementsByClassName('verseselector'); " +
							"for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {" +
								"if (vLinkElements[i].getBoundingClientRect().left >= 0) {" +
									"if (vLinkElements[i].getBoundingClientRect().left > 100) {" + 
										"vTopElement = vLinkElements[i - 1]" +
									"} else {" +
										"vTopElement = vLinkElements[i]" +
									"}" +
								"}" +
							"} " +
							"if (vTopElement != null) {" +
								"var vHref = vTopElement.getAttribute('href'); " +
								"window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);" +
							"} else {" +
								"/*mNoRefresh = false; " +
								"window.onscroll = scrolling;*/" +
							"}" +
						"} catch (err) {" +
							"console.log(err.message);" + 
						"}" +
					"} /*END findTopVerse*/");
	    		// Rounds mCurrentOffset to a page boundary in steps of aWidth - 6, or aWidth / 2 -
	    		// 3 with vColumns. With aWidth 600 and a scroll position of 300 from an offset of
	    		// 0, one step gives 594. The page then scrolls there and the top verse is
	    		// reported.
	    		vBuffer.append("function snapToColumn() {" +
	    					"try {" +
		    					"if (window.pageXOffset != mCurrentOffset) {" +
		        					"if (window.pageXOffset > mCurrentOffset - 8) {" +
		        						"while (mCurrentOffset < window.pageXOffset) {" +
		        							"mCurrentOffset += " + (vColumns != 0 ? aWidth / 2 - 3.0f : aWidth - 6.0f) + ";" +
		        						"}" +
		    						"} else {" +
		    							"while (mCurrentOffset - 8 > window.pageXOffset) {" +
		    								"mCurrentOffset -= " + (vColumns != 0 ? aWidth / 2 - 3.0f : aWidth - 6.0f) + ";" +
		    							"}" +
		        					"} " +
		        					"window.scrollTo(mCurrentOffset, 0); " +
		        					"findTopVerse();" +
		    					"} else {" +
		    						"/*window.onscroll = scrolling;*/" +
		    					"}" + 
	    					"} catch (err) {" +
	    						"console.log(err.message);" +
	    					"}" +
	    				"} /*END snapToColumn*/");
	    		// Asks for the following block once its column starts within one page step while
	    		// moving forward. It asks for the leading block when the main block starts more
	    		// than 100 pixels in while moving back.
	    		vBuffer.append("function checkPrefetch() {" +
	    					"try {" +
		    					"if (true/*!mNoRefresh*/) {" +
		    						"var vMainOffset = document.getElementById('main').getBoundingClientRect().left; " +
		    						"var vFollowingDiv = document.getElementById('following'); " +
		    						"var vLeadingDiv = document.getElementById('leading'); " +
		    						"var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left); " +
		    						"if (vFollowingOffset <= " + (vColumns != 0 ? aWidth / 2 - 3.0f : aWidth - 6.0f) + " && window.pageXOffset >= mLastOffset) {" +
		    							"/*mNoRefresh = true;*/ " +
		    							"window.location='internal://prefetch?following&' + mLastFollowing;" +
		    						"} else if ((vMainOffset > 100 || typeof vLeadingDiv == 'undefined') && window.pageXOffset <= mLastOffset) {" +
		    							"/*mNoRefresh = true;*/ " +
		    							"window.location='internal://prefetch?leading&' + mLastLeading;" +
		    						"} " +
		    						"mLastOffset = mCurrentOffset; " +
		    						"if (true/*!mNoRefresh*/) {" +
		    							"/*window.onscroll = scrolling;*/" +
		    						"}" +
		    					"}" +
		    				"} catch (err) {" +
		    					"console.log(err.message);" +
		    				"}" +
	    				"} /*END checkPrefetch*/");
				vBuffer.append("function selectVerse(aId) {" +
						"document.getElementById(aId).style.color = '#" + String.format("%06x", vHighlightColor) + "';" +
					"} /*END selectVerse*/");
				vBuffer.append("function deselectVerse(aId) {" +
						"document.getElementById(aId).style.color = '#" + String.format("%06x", vHighlightColor) + "';" +
					"} /*END deselectVerrse*/");
		    	// Steps back a page while the element is left of 8 pixels, then forward while it
		    	// is right of 100 pixels. The starting values 9 and 99 can never equal a position
		    	// that passes each loop test, so the first step always happens. The loops end when
		    	// the position stops changing at the edge of the content.
		    	vBuffer.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {" +
		    					"try {" +
	    							"var vElement = document.getElementById(\"verseselector:\" + aReference); " +
	    							"if (vElement == null) {" +
	    								"vElement = document.getElementById(aReference);" +
	    							"} " +
	    							"if (vElement != null && typeof vElement != 'undefined') {" +
	    								"window.onscroll = function () {}; " +
	    								"var vElementLastLeft = 9; " +
	    								"while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {" +
		    								"vElementLastLeft = vElement.getBoundingClientRect().left; " +
	    									"mCurrentOffset -= " + (vColumns != 0 ? aWidth / 2 : aWidth) + "; " +
	    									"window.scrollTo(mCurrentOffset, 0);" +
	    								"} " +
	    								"vElementLastLeft = 99; " +
	    								"while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {" +
		    								"vElementLastLeft = vElement.getBoundingClientRect().left; " +
	    									"mCurrentOffset += " + (vColumns != 0 ? aWidth / 2 : aWidth) + "; " +
	    									"window.scrollTo(mCurrentOffset, 0);" +
	    								"} " +
	    								"/*snapToColumn();*/ " +
	    								"mCurrentOffset = window.pageXOffset; " +
	    								"/*window.onscroll = scrolling;*/" + 
	    							"} " +
	    							"if (aHighlight) {" +
	    								"highlightSelection(aReference);" +
	    							"} " +
	    							"if (!aStop) {" +
	    								"window.location='internal://topreference?' + aReference;" +
	    							"}" +
		    					"} catch (err) {" +
		    						"console.log(err.message);" + 
		    					"}" +
		    				"} /*END scrollToReference*/");
	    		// Paged counterpart of the wrapper; it always reports the new top reference.
	    		vBuffer.append("function scrollToReference(aReference, aHighlight) {" +
	    					"scrollToReferenceSafely(aReference, aHighlight, false)" +
	    				"};");
				if (aShowAttachments) {
					vBuffer.append("function highlightSelection (aReference) {" +
							"var vElement = document.getElementById(aReference); " +
							"if (typeof vElement != 'undefined' && vElement != null) {" +
								"if (vElement.className == 'versespan') {" +
									"vElement.className += ' selected'; " +
									"setTimeout(function() {" +
										"highlightSelection(aReference)" +
									"}, 400);" +
								"} else if (vElement.className == 'versespan selected') {" +
									"vElement.className = 'versespan deselected';" +
								"}" +
							"}" +
						"}");
				} else {
					vBuffer.append("function highlightSelection (aReference) {}");
				}
		    	vBuffer.append("function checkNoFling() {" +
		    					"if (mTimeoutHandle === null) {" +
		    						"findTopVerse();" +
		    					"}" +
		    				"}");
		    	vBuffer.append("function onTouchStart(aEvent) {" +
	    					"mScrolledAfterTouch = false; " +
	    					"if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {" +
	    						"clearTimeout(mTimeoutHandle); " +
	    						"mTimeoutHandle = null;" +
	    					"}" +
	    				"}");
	    		vBuffer.append("function onTouchEnd(aEvent) {" +
	    					"if (mTouchMoved) {" +
	    						"window.onscroll = waitForScrollToStop; " +
	    						"setTimeout(checkNoFling, 50);" +
	    					"}" +
	    				"}");
	    		vBuffer.append("function onTouchMove(aEvent) {" +
	    					"mTouchMoved = true;" +
	    				"}");
	    		vBuffer.append("addEventListener('touchstart', onTouchStart);");
	    		vBuffer.append("addEventListener('touchend', onTouchEnd);");
	    		vBuffer.append("addEventListener('touchmove', onTouchMove);");
				vBuffer.append("addEventListener('touchcancel', findTopVerse);");
				// In the paged layout a passage with a verse asks the host for the leading block
				// on load.
				if (aDictionaryWord.getVerse() > 0) {
		    		vBuffer.append("window.onload=function () {" +
	    					"/*window.onscroll = scrolling;*/ " +
	    					"window.location='internal://prefetch?leading';" +
		    			"}</script></head><body>" + (aShowAttachments ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				} else {
		    		vBuffer.append("window.onload=function () {" +
	    					"/*window.onscroll = scrolling;*/" +
		    			"}</script></head><body>" + (aShowAttachments ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			}
			
		}

		// Loop through the book contents
		vBookNumber = ((DictionaryReference) aDictionaryWord).getDivision();
		// vBookNumber holds the passage's division, vChapterNumber its book and vFirstVerse its
		// chapter. All three are used as the Content key below.
		vChapterNumber = ((DictionaryReference) aDictionaryWord).getBook();
		vFirstVerse = ((DictionaryReference) aDictionaryWord).getChapter();

		// The verse is read here, before isInRange below can lower it. The single-verse query
		// therefore uses the verse that was asked for.
		int vThisVerse = ((DictionaryReference) aDictionaryWord).getVerse();
		// isInRange may move aDictionaryWord's verse back to the nearest earlier verse with text.
		// That later changes the placeholder span range. The heading span id ends in ":1" after
		// the chapter.
		if (aHyperlink && aShowAttachments && aDictionaryWord.getChapter() > 0 && isInRange(aDictionaryWord)) {
			if (vHeadings) {
				vBuffer.append("<p/><span id=\"heading-" + getBookId() + ":" + vBookNumber + ":" + vChapterNumber + ":" + vFirstVerse + ":1\" style=\"font-weight: bold\">Chapter " + vFirstVerse + "</span><br/>");
			} else {
				vBuffer.append("<p/><br/>");
			}
		}
		// In chapter mode every non-empty verse of the chapter is read in order. Otherwise the
		// query adds the requested verse number, so at most one row comes back.
		String[] vArguments = new String[] { "" + vBookNumber, "" + vChapterNumber, "" + vFirstVerse };
		Cursor vChapter = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, VerseName, TRIM(VerseText)" +
				" FROM Content c WHERE Division = ? AND Book = ? AND Chapter = ? " +
				(aShowAttachments ? "" : "AND VERSE = " + vThisVerse) + " " +
				"AND VerseText <> '' ORDER BY Division, Book, Chapter, Verse", vArguments);
		int vLastVerse = 0;
		DictionaryReference vVerseRecord;
		vVerseRecord = new DictionaryReference("Dictionary", getBookId());
		String vBookmarkImage = "";
		String vNoteImage = "";

		// Each row becomes one verse. isAllowed is checked first, so a true result stops rendering
		// before the row is used.
		if (vChapter != null) loop: while (vChapter.moveToNext()) {
			if (isAllowed(aReplaceTerms)) break loop;
			String vVerseNumber = vChapter.getString(4);
			// In hyperlink mode both <x> and {x} become <strong>x</strong>. In plain mode <
			// becomes a space and >, { and } are dropped, so "a<b>c" becomes "a bc". Line breaks
			// become <br/> or spaces.
			String vVerseDisplay = vChapter.getString(5).replace("<", aHyperlink ? "{" : " ").replace(">", aHyperlink ? "}" : "").replace("{", aHyperlink ? "<strong>" : "").replace("}", aHyperlink ? "</strong>" : "").replace("\n", aHyperlink ? "<br/>" : " ");

			String vHeading = "";
			// Text between the first and last % is a heading. "%The Creation% In the beginning"
			// gives the heading "The Creation" and the text "In the beginning". A single % gives
			// an empty heading and drops everything up to it.
			int vHeadingStart = vVerseDisplay.indexOf("%");
			if (vHeadingStart >= 0) {
				int vHeadingStop = vVerseDisplay.lastIndexOf("%");
				if (aHyperlink && aShowAttachments) {
					vHeading = (aDictionaryWord.getVerse() > 1 ? "<br/>" : "") + "<b>" + vVerseDisplay.substring(vHeadingStart + 1, vHeadingStop).trim() + "</b><br/>";
					// Inside a heading, the first | is removed and the second becomes a line
					// break.
					vHeading = vHeading.replaceFirst("[|]", "").replaceFirst("[|]", "</br>");
				}
				vVerseDisplay = vVerseDisplay.substring(vHeadingStop + 1).trim();
			} else {
				vHeading = "";
			}

			String vNote = "";
			// Text from the first # to the last # is taken out of the verse. It is shown before
			// the verse only in hyperlink chapter mode. A single # leaves the text as it is.
			int vNoteStart = vVerseDisplay.indexOf("#");
			if (vNoteStart >= 0) {
				int vNoteStop = vVerseDisplay.lastIndexOf("#");
				if (vNoteStop != vNoteStart) {
					if (aHyperlink && aShowAttachments) {
						vNote = (aDictionaryWord.getVerse() > 1 ? "<br/>" : "") + vVerseDisplay.substring(vNoteStart, vNoteStop).trim() + "<br/>";
					}
					vVerseDisplay = vVerseDisplay.substring(vNoteStop + 1).trim();
				} else {
					vNote = "";
				}
			} else {
				vNote = "";
			}

			boolean vContinueLabel = false;
			// A leading $ is removed. The verse link then shows a blank instead of the verse
			// number.
			if (vVerseDisplay.trim().startsWith("$")) {
				vVerseDisplay = vVerseDisplay.trim().substring(1);
				vContinueLabel = true;
			}

			StringBuilder vTempDisplay = new StringBuilder(vVerseDisplay);
			// A [link:...] tag needs at least six comma-separated fields, otherwise it is removed.
			// With six fields the end verse equals the fifth field; with seven, the sixth field is
			// the end verse and the seventh the label. "[link:bk,1,1,1,4,Gen 1:4]" becomes a
			// crossreference click for bk:1:1:1:4:4 labelled "Gen 1:4".
			while (true) {
				int vStartCitation = vTempDisplay.indexOf("[link:");
				if (vStartCitation < 0) break;
				int vEndCitation = vTempDisplay.indexOf("]", vStartCitation);
				String[] vCitation = vTempDisplay.substring(vStartCitation, vEndCitation).split(",");
				if (vCitation.length > 5) {
					String vCver = vCitation.length > 6 ? vCitation[5] : vCitation[4];
					String vCvtxt = vCitation.length > 6 ? vCitation[6] : vCitation[5];
					if (aStudyNotes) vTempDisplay = new StringBuilder(vTempDisplay.substring(0, vStartCitation) + "<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vCitation[0].substring(6) + ":" + vCitation[1] + ":" + vCitation[2] + ":" + vCitation[3] + ":" + vCitation[4] + ":" + vCver + "'\">" + vCvtxt + "</span>" + vTempDisplay.substring(vEndCitation + 1));
					else vTempDisplay = new StringBuilder(vTempDisplay.substring(0, vStartCitation) + vCvtxt.substring(0, vCvtxt.length() - 1) + vTempDisplay.substring(vEndCitation + 1));
				} else {
					vTempDisplay = new StringBuilder(vTempDisplay.substring(0, vStartCitation) + vTempDisplay.substring(vEndCitation + 1));
				}
			}
			// Each [notelink:...] tag becomes a studynoteclick span when aStudyNotes is set. Its
			// fifth field is sent twice as both start and end. The sixth field, with its final
			// character dropped, becomes the visible label.
			while (true) {
				int vStartCitation = vTempDisplay.indexOf("[notelink:");
				if (vStartCitation < 0) break;
				int vEndCitation = vTempDisplay.indexOf("]", vStartCitation);
				String[] vCitation = vTempDisplay.substring(vStartCitation, vEndCitation).split(",");
				if (vCitation.length > 0) {
					if (aStudyNotes)
						vTempDisplay = new StringBuilder(vTempDisplay.substring(0, vStartCitation) + "<span class=\"link\" onclick=\"window.location='internal://studynoteclick?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vCitation[0].substring(10) + ":" + vCitation[1] + ":" + vCitation[2] + ":" + vCitation[3] + ":" + vCitation[4] + ":" + vCitation[4] + "'\">" + vCitation[5].substring(0, vCitation[5].length() - 1) + "</span>" + vTempDisplay.substring(vEndCitation + 1));
					else vTempDisplay = new StringBuilder(vTempDisplay.substring(0, vStartCitation) + vCitation[5].substring(0, vCitation[5].length() - 1) + vTempDisplay.substring(vEndCitation + 1));
				}
			}
			// Each [summarylink:...] tag becomes a booksummary click built from its second and
			// third fields and a fixed 1. The label is the seventh field with its final character
			// dropped.
			while (true) {
				int vStartCitation = vTempDisplay.indexOf("[summarylink:");
				if (vStartCitation < 0) break;
				int vEndCitation = vTempDisplay.indexOf("]", vStartCitation);
				String[] vCitation = vTempDisplay.substring(vStartCitation, vEndCitation).split(",");
				if (vCitation.length > 0) {
					vTempDisplay = new StringBuilder(vTempDisplay.substring(0, vStartCitation) + "<span class=\"link\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vCitation[1] + ":" + vCitation[2] + ":" + "1'\">" + vCitation[6].substring(0, vCitation[6].length() - 1) + "</span>" + vTempDisplay.substring(vEndCitation + 1));
				}
			}

			vVerseDisplay = vTempDisplay.toString();
			vTempDisplay.setLength(0);

			// vVerseRecord is one object reused for every row. It is refreshed from the row here
			// and is the key for all per-verse lookups below.
			if (aHyperlink) {
				vVerseRecord.setDivision(vChapter.getInt(0));
				vVerseRecord.setBook(vChapter.getInt(1));
				vVerseRecord.setChapter(vChapter.getInt(2));
				vVerseRecord.setVerse(vChapter.getInt(3));

				// Bookmark and margin-note icons are chosen by the background's HSV value. A
				// background of 0x202020 has a value of about 0.13, so the white icons are used.
				// The click URLs combine the passage's division, book and chapter with the row's
				// verse.
				if (vShowAttachments) {
					float[] vHsv = new float[3];
					Color.colorToHSV(vBackgroundColor, vHsv);
					if (PersonalDataStore.getInstance().getBookmarksByReference(vVerseRecord).length > 0) {
						if (vHsv[2] < 0.5f) vBookmarkImage = "<img src=\"bookmark_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aDictionaryWord.getDivision() + ":" + aDictionaryWord.getBook() + ":" + aDictionaryWord.getChapter() + ":" + vVerseRecord.getVerse() + "'\"/>";
						else vBookmarkImage = "<img src=\"bookmark.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aDictionaryWord.getDivision() + ":" + aDictionaryWord.getBook() + ":" + aDictionaryWord.getChapter() + ":" + vVerseRecord.getVerse() + "'\"/>";
					} else {
						vBookmarkImage = "";
					}
	
					if (PersonalDataStore.getInstance().getMarginNotesByReference(vVerseRecord).length > 0) {
						if (vHsv[2] < 0.5f) vNoteImage = "<img src=\"note_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aDictionaryWord.getDivision() + ":" + aDictionaryWord.getBook() + ":" + aDictionaryWord.getChapter() + ":" + vVerseRecord.getVerse() + "'\"/>";
						else vNoteImage = "<img src=\"note.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aDictionaryWord.getDivision() + ":" + aDictionaryWord.getBook() + ":" + aDictionaryWord.getChapter() + ":" + vVerseRecord.getVerse() + "'\"/>";
					} else {
						vNoteImage = "";
					}
				}

				SparseArray<Highlight> vHighlighted = null;
				SparseArray<Underline> vUnderlined = null;
				Category vSelectedCategory = null;

				// Highlights and underlines come as SparseArrays indexed by word position. Index 0
				// covers the whole verse and index n covers the nth word, counting from 1.
				if (vShowHighlightsUnderlines) {
					vHighlighted = PersonalDataStore.getInstance().getHighlights(vVerseRecord);
					vUnderlined = PersonalDataStore.getInstance().getUnderlines(vVerseRecord);
					vSelectedCategory = PersonalDataStore.getInstance().getCategoryForReference(vVerseRecord);
				}

				// All three maps are keyed by the Word column. The word at list index i uses key i
				// + 2.
				Map<String, ArrayList<HighlightData>> vFootnotes = getFootnotes(vVerseRecord);
				Map<String, Map<String, ArrayList<ReaderSettings>>> vCrossReferences = getCrossReferences(vVerseRecord);
				Map<String, ArrayList<BookmarkData>> vConcordance = getConcordance(vVerseRecord);

				ArrayList<String> vWords = new ArrayList<String>();
				// Splitting on single spaces counts the empty pieces left by doubled spaces as
				// words. Positions therefore follow the raw spacing of the text.
				vWords.addAll(Arrays.asList(vVerseDisplay.split(" ")));

				// Set colors and styles for the whole verse
				String vPrefixHighlight = "";
				String vPostfixHighlight = "";
				// The category colour is applied first, then a whole-verse highlight replaces it.
				// A whole-verse underline adds a second span inside.
				if (vShowHighlightsUnderlines) {
					if (vSelectedCategory != null) {
						int vColour = vSelectedCategory.getColour();
						// Strips a full alpha byte before the colour is split into channels.
						// 0xFF336699, a negative int, becomes 0x336699, which gives
						// rgba(51,102,153,0.6).
						if (vColour > 0xffffff || vColour < 0) vColour = vColour - 0xff000000;
						vPrefixHighlight = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
						vPostfixHighlight = "</span>";
					}
					Highlight vVerse = vHighlighted.get(0);
					if (vVerse != null) {
						int vColour = vVerse.getVerse();
						vPrefixHighlight = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
						vPostfixHighlight = "</span>";
					}
					Underline vUnderline = vUnderlined.get(0);
					if (vUnderline != null) {
						int vColour = vUnderline.getVerse();
						vPrefixHighlight += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
						vPostfixHighlight += "</span>";
					}
				}

				// Words from an embedded "<span" up to its "</span>" are left untouched
				boolean vInsideSpan = false;
				switch (1) {
					case 1: {
						boolean vWordsOfChrist = false;
						// Each word is trimmed, then gets the pipe-delimited span markers, its
						// highlight, search-term and link wrappers, and finally a "wordN" span.
						// Loop state such as vWordsOfChrist carries from word to word.
						loop2: for (int vCounter = 0; vCounter < vWords.size(); vCounter++) {
							if (isAllowed(aReplaceTerms)) break loop2;
							vWords.set(vCounter, vWords.get(vCounter).trim());
							String vPrefix = "";
							String vPostfix = "";
							if (!vInsideSpan) vInsideSpan = vWords.get(vCounter).endsWith("<span");
							if (!vInsideSpan) {
								// A word starting with | opens the wordsofchrist span and a word
								// ending with | closes it. "|Follow me|" opens before "Follow" and
								// closes after "me". A lone "|" becomes an empty word that carries
								// only the opening tag.
								if (vWords.get(vCounter).startsWith("|") && !vWordsOfChrist) {
									vWordsOfChrist = true;
									if (vWords.get(vCounter).length() > 1) {
										vWords.set(vCounter, vWords.get(vCounter).substring(1));
										vPrefix = "<span class=\"wordsofchrist\">";
									} else {
										vWords.set(vCounter, "");
										vPrefix = "<span class=\"wordsofchrist\">";
									}
								}
								if (vWords.get(vCounter).endsWith("|") && vWordsOfChrist) {
									vPostfix = "</span>";
									vWords.set(vCounter, vWords.get(vCounter).substring(0, vWords.get(vCounter).length() - 1));
									vWordsOfChrist = false;
								}

	        					String vPrefixHighlightVerse = "";
	        					String vPostfixHighlightVerse = "";
	        					if (vShowHighlightsUnderlines) {
		        					// A word's highlight and underline are stored at its position
		        					// plus one. The underline span is nested inside the highlight
		        					// span, and the closing tags are built in reverse order to
		        					// keep them nested.
		        					Highlight vVerse = vHighlighted.get(vCounter + 1);
		        					if (vVerse != null) {
		        						int vColour = vVerse.getVerse();
		        						vPrefixHighlightVerse = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
		        						vPostfixHighlightVerse = "</span>";
		        					}
									Underline vUnderline = vUnderlined.get(vCounter + 1);
									if (vUnderline != null) {
										int vColour = vUnderline.getVerse();
										vPrefixHighlightVerse += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
										vPostfixHighlightVerse = "</span>" + vPostfixHighlightVerse;
									}
	        					}

		        				String vTemp = vWords.get(vCounter).trim();
		        				if (!vCaseSensitive) vTemp = vTemp.toUpperCase(java.util.Locale.ENGLISH);
		        				// A word is marked when it equals the selection or is its first, a
		        				// middle or its last space-separated word. With the selection "GOD
		        				// SO LOVED", "so" matches through " SO ". A word with attached
		        				// punctuation such as "loved," does not match.
		        				if (aCurrentlySelectedWord != null &&
	        							 (vTemp.equals(aCurrentlySelectedWord) ||
	        							  aCurrentlySelectedWord.startsWith(vTemp + " ") ||
	        							  aCurrentlySelectedWord.indexOf(" " + vTemp + " ") >= 0 ||
	        							  aCurrentlySelectedWord.endsWith(" " + vTemp))) {
	        						vPrefixHighlightVerse = "<span class=\"searchterm\">" + vPrefixHighlightVerse;
	        						vPostfixHighlightVerse += "</span>";
	        					}

	        					StringBuilder vCrossReferenceLinks = new StringBuilder();
	        					StringBuilder vFootnoteLinks = new StringBuilder();
	        					StringBuilder vConcordanceLinks = new StringBuilder();
	        					// The notes for this word are URL-encoded as UTF-8, so quotes,
	        					// spaces and ampersands cannot break the onclick string. If
	        					// encoding throws, the "footnote=" key stays with no value.
	        					ArrayList<HighlightData> vNotes = vFootnotes.get((vCounter + 2) + "");
	        					if (vNotes != null) {
	        						for (HighlightData vFootnote : vNotes) {
	        							vFootnoteLinks.append("footnote=");
		        						try {
		        							vFootnoteLinks.append(URLEncoder.encode(vFootnote.getNote().replaceAll("'", "\\'"), "utf-8"));
		        						} catch (Exception vException) {
		        							// Something went wrong encoding the string
		        						}
		        						vFootnoteLinks.append("&");
		        					}
	        					}

	        					// References under every label of this word are flattened into one
	        					// list of crossref parameters.
	        					Map<String, ArrayList<ReaderSettings>> vCitations = vCrossReferences.get((vCounter + 2) + "");
	        					if (vCitations != null) {
		        					for (ArrayList<ReaderSettings> vColors : vCitations.values()) {
		        						for (ReaderSettings vCitation : vColors) {
		        							vCrossReferenceLinks.append("crossref=");
		        							vCrossReferenceLinks.append(vCitation.getBackgroundName());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getPageWidth());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getPageHeight());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getTopInset());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getBottomInset());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getSideInset());
		        							vCrossReferenceLinks.append("&");
		        						}
		        					}
	        					}

	        					// The conlink value starts with the field that getConcordance sets
	        					// to 1 for H labels and 2 for G labels. A label equal to the
	        					// selected word also marks the word as a search term.
	        					ArrayList<BookmarkData> vWordRecords = vConcordance.get((vCounter + 2) + "");
	        					if (vWordRecords != null) {
		        					for (BookmarkData vConcordanceRecord : vWordRecords) {
		        						if (aCurrentlySelectedWord != null && vConcordanceRecord.getLabel().equals(aCurrentlySelectedWord)) {
		        	        				vPrefixHighlightVerse = "<span class=\"searchterm\">" + vPrefixHighlightVerse;
		        	        				vPostfixHighlightVerse += "</span>";
		        						}
	        							vConcordanceLinks.append("conlink=");
	        							vConcordanceLinks.append(vConcordanceRecord.getStart());
	        							vConcordanceLinks.append(":");
	        							vConcordanceLinks.append(vConcordanceRecord.getLabel());
	        							vConcordanceLinks.append(":");
	        							vConcordanceLinks.append(getBookId());
	        							vConcordanceLinks.append("&");
	        						}
		        				}

	        					// A word with any footnote, cross reference or concordance entry
	        					// is wrapped in one multilink span. The click sends its position
	        					// and every parameter, for example
	        					// "...&footnote=...&crossref=...&", and the highlight spans go
	        					// inside it.
	        					if (vFootnoteLinks.length() > 0 || vCrossReferenceLinks.length() > 0 || vConcordanceLinks.length() > 0) {
	        						vWords.set(vCounter, "<span class=\"link\" onclick=\"window.location='internal://multilink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vFootnoteLinks + vCrossReferenceLinks + vConcordanceLinks + "'\">" + vPrefixHighlightVerse + vWords.get(vCounter) + vPostfixHighlightVerse + "</span>");
	        					} else if (vPrefixHighlightVerse.length() > 0) {
	        						vWords.set(vCounter, vPrefixHighlightVerse + vWords.get(vCounter) + vPostfixHighlightVerse);
	        					}

	        					String vUnderline = "";
	        					String vEndUnderline = "";
	        					// A { anywhere in the word puts <i> before it and a } puts </i>
	        					// after it. The braces themselves are removed.
	        					if (vWords.get(vCounter).indexOf("{") >= 0) {
	        						vUnderline = "<i>";
	        						vWords.set(vCounter, vWords.get(vCounter).replaceAll("[{]", ""));
	        					}
	        					if (vWords.get(vCounter).indexOf("}") >= 0) {
	        						vEndUnderline = "</i>";
	        						vWords.set(vCounter, vWords.get(vCounter).replaceAll("[}]", ""));
	        					}
	        					// The "wordN" id counts from 1, the same numbering the highlight
	        					// and underline arrays use.
	        					vWords.set(vCounter, vPrefix + vUnderline + "<span id=\"word" + (vCounter+1) + "\">" + vWords.get(vCounter).trim() + "</span>" + vEndUnderline + vPostfix);
							}
							// vInsideSpan is cleared on the word that contains "</span>" without
							// ending in a new "<span". That closing word passes through as it is,
							// and the next word is processed normally.
							vInsideSpan = vInsideSpan && vWords.get(vCounter).indexOf("</span>") >= 0 && !vWords.get(vCounter).endsWith("<span") ? false : vInsideSpan;
						}
						break;
					}
					case 2: {
						boolean vWordsOfChrist = false;
						loop2: for (int vCounter = 0; vCounter < vWords.size(); vCounter++) {
							if (isAllowed(aReplaceTerms)) break loop2;
							vWords.set(vCounter, vWords.get(vCounter).trim());
							String vPrefix = "";
							String vPostfix = "";
							if (!vInsideSpan) vInsideSpan = vWords.get(vCounter).endsWith("<span");
							if (!vInsideSpan) {
								if (vWords.get(vCounter).startsWith("|") && !vWordsOfChrist) {
									vWordsOfChrist = true;
									if (vWords.get(vCounter).length() > 1) {
										vWords.set(vCounter, vWords.get(vCounter).substring(1));
										vPrefix = "<span class=\"wordsofchrist\">";
									} else {
										vWords.set(vCounter, "");
										vPrefix = "<span class=\"wordsofchrist\">";
									}
								}
								if (vWords.get(vCounter).endsWith("|") && vWordsOfChrist) {
									vPostfix = "</span>";
									vWords.set(vCounter, vWords.get(vCounter).substring(0, vWords.get(vCounter).length() - 1));
									vWordsOfChrist = false;
								}		
								// Set colors and styles
								String vPrefixHighlightVerse = "";
								String vPostfixHighlightVerse = "";
								
								if (vShowHighlightsUnderlines) {
		        					Highlight vVerse = vHighlighted.get(vCounter+1);
		        					if (vVerse != null) {
		        						int vColour = vVerse.getVerse();
		        						vPrefixHighlightVerse = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
		        						vPostfixHighlightVerse = "</span>";
		        					}
									Underline vUnderline = vUnderlined.get(vCounter+1);
									if (vUnderline != null) {
										int vColour = vUnderline.getVerse();
										vPrefixHighlightVerse += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
										vPostfixHighlightVerse = "</span>" + vPostfixHighlightVerse;
									}
	        					}
	        					
	        					String vVerseLookup = vWords.get(vCounter).replaceAll("^[!\"%'(),-./:;?[\\\\]{}]", "").replaceAll("[!\"%'(),-./:;?[\\\\]{}]$", "");
		        				if (!vCaseSensitive) vVerseLookup = vVerseLookup.toUpperCase(java.util.Locale.ENGLISH);
		        				if (aCurrentlySelectedWord != null &&
        							 (vVerseLookup.equals(aCurrentlySelectedWord) ||
        							  aCurrentlySelectedWord.startsWith(vVerseLookup + " ") ||
        							  aCurrentlySelectedWord.indexOf(" " + vVerseLookup + " ") >= 0 ||
        							  aCurrentlySelectedWord.endsWith(" " + vVerseLookup))) {
        							vPrefixHighlightVerse = "<span class=\"searchterm\">" + vPrefixHighlightVerse;
        							vPostfixHighlightVerse += "</span>";
        						}

        						StringBuilder vCrossReferenceLinks = new StringBuilder();
	        					StringBuilder vFootnoteLinks = new StringBuilder();
	        					StringBuilder vConcordanceLinks = new StringBuilder();
	        					ArrayList<HighlightData> vNotes = vFootnotes.get((vCounter + 2) + "");
	        					if (vNotes != null) {
	        						for (HighlightData vFootnote : vNotes) {
	        							vFootnoteLinks.append("<span class=\"link\" onclick=\"window.location='internal://footnote?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
		        						try {
		        							vFootnoteLinks.append(URLEncoder.encode(vFootnote.getNote().replaceAll("[']", "\\'"), "utf-8"));
		        						} catch (Exception vException) {
		        							// Something went wrong encoding the string
		        						}
		        						vFootnoteLinks.append("'\">");
	        							vFootnoteLinks.append(vFootnote.getLabel());
		        						vFootnoteLinks.append("</span> ");
		        					}
	        					}
	        					
	        					Map<String, ArrayList<ReaderSettings>> vCitations = vCrossReferences.get((vCounter + 2) + "");
	        					if (vCitations != null) {
		        					for (ArrayList<ReaderSettings> vColors : vCitations.values()) {
		        						vCrossReferenceLinks.append("<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '");
		        						String vReference = vColors.get(0).getFontName();
		        						for (ReaderSettings vCitation : vColors) {
		        							vCrossReferenceLinks.append("&");
		        							vCrossReferenceLinks.append(vCitation.getBackgroundName());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getPageWidth());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getPageHeight());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getTopInset());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getBottomInset());
		        							vCrossReferenceLinks.append(":");
		        							vCrossReferenceLinks.append(vCitation.getSideInset());
		        						}
		        						vCrossReferenceLinks.append("'\">");
		        						vCrossReferenceLinks.append(vReference);
		        						vCrossReferenceLinks.append("</span> ");
		        					}
	        					}

	        					ArrayList<BookmarkData> vWordRecords = vConcordance.get((vCounter + 2) + "");
	        					if (vWordRecords != null) {
		        					for (BookmarkData vConcordanceRecord : vWordRecords) {
		        						if (aCurrentlySelectedWord != null && vConcordanceRecord.getLabel().equals(aCurrentlySelectedWord)) {
		        	        				vPrefixHighlightVerse = "<span class=\"searchterm\">" + vPrefixHighlightVerse;
		        	        				vPostfixHighlightVerse += "</span>";
		        						}
	        							vConcordanceLinks.append("<span class=\"link\" onclick=\"window.location='internal://conlink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
	        							vConcordanceLinks.append(vConcordanceRecord.getStart());
	        							vConcordanceLinks.append(":");
	        							vConcordanceLinks.append(vConcordanceRecord.getLabel());
	        							vConcordanceLinks.append(":");
	        							vConcordanceLinks.append(getBookId());
	        							vConcordanceLinks.append("'\">");
	        							vConcordanceLinks.append(vConcordanceRecord.getLabel());
	        							vConcordanceLinks.append("</span> ");
	        						}
		        				}

        						String vUnderline = "";
        						String vEndUnderline = "";	        				
	        					if (vWords.get(vCounter).indexOf("{") >= 0) {
	        						vUnderline = "<i>";
	        						vWords.set(vCounter, vWords.get(vCounter).replaceAll("[{]", ""));
	        					}
	        					if (vWords.get(vCounter).indexOf("}") >= 0) {
	        						vEndUnderline = "</i>";
	        						vWords.set(vCounter, vWords.get(vCounter).replaceAll("[}]", ""));
	        					}
	        					vWords.set(vCounter, vPrefix + vUnderline + "<span id=\"word" + (vCounter+1) + "\">" + vPrefixHighlightVerse + vWords.get(vCounter).trim() + vPostfixHighlightVerse + vFootnoteLinks + vCrossReferenceLinks + vConcordanceLinks + "</span>" + vEndUnderline + vPostfix);
							}
							vInsideSpan = vInsideSpan && vWords.get(vCounter).indexOf("</span>") >= 0 && !vWords.get(vCounter).endsWith("<span") ? false : vInsideSpan;
						}
						break;
					}
				}
				// Words are joined with a trailing space each. The verse span id
				// "book:division:book:chapter:verse" is the fallback target of
				// scrollToReferenceSafely and the target of highlightSelection.
				StringBuilder vVerseDisplayBuffer = new StringBuilder();
				for (String vWord : vWords) {
					vVerseDisplayBuffer.append(vWord);
					vVerseDisplayBuffer.append(" ");
				}
				vVerseDisplay = vVerseDisplayBuffer.toString();
				vVerseDisplay = "<span class=\"versespan\" id=\"" + getBookId() + ":" + vVerseRecord.getDivision() + ":" + vVerseRecord.getBook() + ":" + vVerseRecord.getChapter() + ":" + vVerseRecord.getVerse() + "\">" + vPrefixHighlight + vVerseDisplay + vPostfixHighlight + "</span>";
			}
			// Removes every remaining pipe, including those in plain mode where no word processing
			// ran. Table tags written with an underscore get their space back.
			vVerseDisplay = vVerseDisplay.replaceAll("[|]", "").replaceAll("<tr_", "<tr ").replaceAll("<td_", "<td ");

			// The dagger link is tested against the verse just read.
			DictionaryReference vNoteVerse = aHyperlink ? vVerseRecord : (DictionaryReference) aDictionaryWord;
			// A study-note dagger is appended when a StudyNote range covers the verse. Its click
			// sends the tap position and the verse reference to studynoteclick.
			if (hasStudyNotes(vNoteVerse)) vVerseDisplay += "<span onclick=\"window.location='internal://studynoteclick?'  + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + getBookId() + ":" + vNoteVerse.getDivision() + ":" + vNoteVerse.getBook() + ":" + vNoteVerse.getChapter() + ":" + vNoteVerse.getVerse() + "'\">\u2020</span>";

			while (true) {
				int vStartImage = vVerseDisplay.indexOf("[img:");
				if (vStartImage < 0) break;
				int vEndImage = vVerseDisplay.indexOf("]", vStartImage);
				String vPictureFileName = vImagePath + File.separator + vVerseDisplay.substring(vStartImage + 5, vEndImage - 5);
				File vImageFile = new File(vPictureFileName);
				if (!vImageFile.exists()) vPictureFileName = vImagePath + File.separator + "." + vVerseDisplay.substring(vStartImage + 5, vEndImage);
				vVerseDisplay = vVerseDisplay.substring(0, vStartImage) + "<center><img src=\"file://" + vPictureFileName + "\"/ style=\"max-width: 80%%; max-height: 80%%; -webkit-column-break-inside: avoid\" onclick=\"window.location='internal://imageview?" + vPictureFileName + "'\"></center><br/>" + vVerseDisplay.substring(vEndImage + 1);
			}

			if (vVerseRecord.getVerse() == 1 && aStandAlone) {
				DictionaryReference vSummaryVerse = (DictionaryReference) vVerseRecord.copy();
				vSummaryVerse.setChapter(0);
				vSummaryVerse.setVerse(0);
				// isInRange on a verse of 0 never steps back, because its backward loop needs a
				// verse above 1. Only an exact chapter 0 or verse 0 row counts as a book or
				// chapter summary.
				boolean vHasBookSummary = isInRange(vSummaryVerse);
				vSummaryVerse.setChapter(aDictionaryWord.getChapter());
				boolean vHasChapterSummary = isInRange(vSummaryVerse);
				if (vHasBookSummary) {
					vBuffer.append("<span class=\"summarylink\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vSummaryVerse.getDivision() + ":" + vSummaryVerse.getBook() + "'\">Book Summary</span>");
					if (vHasChapterSummary) {
						vBuffer.append("&nbsp;&nbsp;");
					} else {
						vBuffer.append("<p/>");
					}
				}
				if (vHasChapterSummary) {
					vBuffer.append("<span class=\"summarylink\" onclick=\"window.location='internal://chaptersummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vSummaryVerse.getDivision() + ":" + vSummaryVerse.getBook() + ":" + vSummaryVerse.getChapter() + "'\">Chapter Summary</span></p>");
				}
			}

			// Empty spans with ids "division:book:chapter:n" are written for every verse before
			// the passage's verse. vLastVerse is set to that verse after the first row, so only
			// the first row writes them. For verse 5, ids 1 to 4 are written once.
			if (aShowAttachments) {
				for (int vCounter = vLastVerse + 1; vCounter < aDictionaryWord.getVerse(); vCounter++) {
					vBuffer.append("<span id=\"");
					vBuffer.append(aDictionaryWord.getDivision());
					vBuffer.append(":");
					vBuffer.append(aDictionaryWord.getBook());
					vBuffer.append(":");
					vBuffer.append(aDictionaryWord.getChapter());
					vBuffer.append(":");
					vBuffer.append(vCounter);
					vBuffer.append("\"/>");
				}
			}
			vBuffer.append(vHeading);
			vBuffer.append(vNote);

			// Each verse gets a named anchor, any icons, and a verseselector link. The link's href
			// query is what findTopVerse reports and its id is what scrollToReferenceSafely looks
			// up.
			if (aHyperlink) {
				vBuffer.append("<a name=\"");
				vBuffer.append(getBookId());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getDivision());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getBook());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getChapter());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getVerse());
				vBuffer.append("\"/>");
				vBuffer.append(vBookmarkImage);
				vBuffer.append(vNoteImage);
				vBuffer.append("<a id=\"verseselector:");
				vBuffer.append(getBookId());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getDivision());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getBook());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getChapter());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getVerse());
				vBuffer.append("\" class=\"verseselector\" href=\"internal://verseclick?");
				vBuffer.append(getBookId());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getDivision());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getBook());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getChapter());
				vBuffer.append(":");
				vBuffer.append(vVerseRecord.getVerse());
				vBuffer.append("\">");
				// Verse 0 and continuation rows show a non-breaking space in place of the number.
				if (vVerseRecord.getVerse() > 0 && !vContinueLabel) {
					vBuffer.append(vVerseNumber);
				} else {
					vBuffer.append("&nbsp;");
				}
				vBuffer.append(" </a>");

				// Topical books also list the Strong's labels stored under Word key "0". The link
				// URL drops the label's first letter but the visible text keeps it.
				if ("1".equals(normalizeName("Topical"))) {
					ArrayList<BookmarkData> vTopics = getConcordance(vVerseRecord).get("0");
					if (vTopics != null && vTopics.size() > 0) {
						vBuffer.append("<p/><strong>Strong's</strong>:");
						for (BookmarkData vConcordanceRecord : vTopics) {
							vBuffer.append("<span class=\"link\" onclick=\"window.location='internal://conlink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
							vBuffer.append(vConcordanceRecord.getStart());
							vBuffer.append(":");
							vBuffer.append(vConcordanceRecord.getLabel().substring(1));
							vBuffer.append(":");
							vBuffer.append(getBookId());
							vBuffer.append("'\">");
							vBuffer.append(vConcordanceRecord.getLabel());
							vBuffer.append("</span> ");
						}					
					}
				}
			}

			vBuffer.append(vVerseDisplay);
			// Paragraph mode runs verses together with a space. Otherwise each verse ends with a
			// line break.
			if (aHyperlink) vBuffer.append((vParagraphMode ? "&nbsp;" : "<br/>"));
			// Records the passage's verse rather than the row's, so the placeholder loop above
			// runs only for the first row.
			vLastVerse = aDictionaryWord.getVerse();
		}

		if (vChapter != null) vChapter.close();
		// The main div is closed only in chapter mode, matching where it was opened.
		if (aStandAlone) {
			if (aShowAttachments) vBuffer.append("</div>");
			vBuffer.append("</body></html>");
		}
		vBuffer.toString();
		// Plain output drops braces and replaces small-capital letter sequences with plain
		// capitals. Hyperlink output shows the same capitals in a smaller font, turns <sc> tags
		// into smaller-font spans, and restores colspan attributes written with an underscore.
		String vResult = !aHyperlink ? vBuffer.toString().replaceAll("[{]", "").replaceAll("[}]", "").replaceAll("ᴏʀᴅ", "ORD").replaceAll("ᴏᴅ", "OD").replaceAll("ʙ.ᴄ.", "B.C.").replaceAll("ᴀ.ᴅ.", "A.D.") : 
			vBuffer.toString().replaceAll("ᴏʀᴅ", "<span style=\"font-size: smaller;\">ORD</span>").replaceAll("ᴏᴅ", "<span style=\"font-size: smaller;\">OD</span>").replaceAll("ʙ.ᴄ.", "<span style=\"font-size: smaller;\">B.C.</span>").replaceAll("ᴀ.ᴅ.", "<span style=\"font-size: smaller;\">A.D.</span>").replace("<sc>", "<span style=\"font-size: smaller;\">").replace("</sc>", "</span>").replace("<th_colspan", "<th colspan").replace("<td_colspan", "<td colspan");

		// A true result from isAllowed at the end discards the page, returns null, and skips
		// removeFilter.
		if (isAllowed(aReplaceTerms)) {
			vResult = null;
		} else {
			removeFilter(aReplaceTerms);
		}

		return vResult;
	}

	/**
	 * Returns the definition for a label in one division, prefixed with the book title in bold.
	 * Every space-separated word that parses as an integer once ";", ")" and "," are removed
	 * becomes a concrosslink. "430;" links number 430 but still shows "430;". A missing row
	 * returns an empty string.
	 */
	@Override
	public String lookupVerse(String aKey, int aVerseDivision) {
		String vDefinition = "";
		String[] vArguments = new String[] { ""+aVerseDivision, aKey };
		Cursor vResult = getDatabase().rawQuery("SELECT Definition FROM Dictionary WHERE Division = ? AND Label = ?", vArguments);
		if (vResult == null) return vDefinition;

		if (vResult.moveToFirst()) {
			StringBuilder vDisplay = new StringBuilder();
			String vOriginal = "<strong>" + getBookInfo().getTitle() + "</strong><p/>" + vResult.getString(0) + getDictionaryNote(aKey, aVerseDivision);
			for (String vWord : vOriginal.split(" ")) {
				String vLink = vWord.replaceAll("[;),]", "");
				try {
					Integer.parseInt(vLink);
					vDisplay.append("<span class=\"link\" onclick=\"window.location='internal://concrosslink?" + aVerseDivision + ":" + vLink + ":" + getBookId() + "'\">" + vWord + "</span> ");
				} catch (Exception vException) {
					vDisplay.append(vWord);
				}
				vDisplay.append(" ");
			}
			vDefinition = vDisplay.toString();
		}
		vResult.close();

		return vDefinition;
	}
	
	/**
	 * Reads the Concordance rows of one verse, grouped by the Word column like getFootnotes. Key
	 * "0" holds the entries that apply to the whole verse. Division, Book, Chapter, Verse and Word
	 * fill start, end, column, row and size, and Label is trimmed.
	 */
	public Map<String, ArrayList<BookmarkData>> getConcordance(DictionaryReference aVerse) {
		Map<String, ArrayList<BookmarkData>> vResult = new HashMap<String, ArrayList<BookmarkData>>();

		String[] vArguments = new String[] { "" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse() };
		Cursor vList = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label" +
				" FROM Concordance" +
				" WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?" +
				" ORDER BY Word", vArguments);
		if (vList == null) return vResult;

		while (vList.moveToNext()) {
			BookmarkData vFootnote = new BookmarkData();
			vFootnote.setStart(vList.getInt(0));
			vFootnote.setEnd(vList.getInt(1));
			vFootnote.setColumn(vList.getInt(2));
			vFootnote.setRow(vList.getInt(3));
			vFootnote.setSize(vList.getInt(4));
			vFootnote.setLabel(vList.getString(5).trim());
			// The start field is overwritten with 1 for labels beginning with H and 2 for labels
			// beginning with G. Other labels keep the division there, and that value leads every
			// conlink.
			if (vFootnote.getLabel().startsWith("H")) vFootnote.setStart(1);
			else if (vFootnote.getLabel().startsWith("G")) vFootnote.setStart(2);
			
			ArrayList<BookmarkData> vFootnotes = vResult.get(vFootnote.getSize() + "");
			if (vFootnotes == null) vFootnotes = new ArrayList<BookmarkData>();
			vFootnotes.add(vFootnote);
			vResult.put(vFootnote.getSize() + "", vFootnotes);
		}
		vList.close();

		return vResult;
	}
	
	/**
	 * Returns true when the exact row exists with non-empty text. Any exception, a missing row or
	 * a closed database gives false. When the row exists but is empty and aForward is set, the
	 * caller's passage is moved back one verse at a time.
	 */
	public boolean hasVerseText(Passage aDictionaryWord, boolean aForward) {
		boolean vResult = false;
		ensureOpen();

		try {
			if (!isDatabaseOpen()) return vResult;

			String[] vArguments = new String[] { "" + aDictionaryWord.getDivision(), "" + aDictionaryWord.getBook(), "" + aDictionaryWord.getChapter(), "" + aDictionaryWord.getVerse() };
			Cursor vContent = getDatabase().rawQuery("SELECT VerseText FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?", vArguments);
			if (vContent == null) return vResult;
			if (vContent.moveToFirst()) {
				if (!vContent.getString(0).equals("")) {
					vResult = true;
				} else if (aForward) {
					// The verse is empty, so step back to the nearest earlier verse with text
					int vVerse = aDictionaryWord.getVerse();
					// If verse 7 is empty, 6 is empty and 5 has text, the passage is left at verse
					// 5 and true is returned. If no earlier verse has text, it is left at verse 1
					// with false. The nested calls pass false, so they never start a walk of their
					// own.
					while (!vResult && --vVerse > 0) {
						aDictionaryWord.setVerse(vVerse);
						vResult = hasVerseText(aDictionaryWord, false);
					}
				}
			}
			vContent.close();
		} catch (Exception vException) {
			// Something went wrong
		}
		return vResult;
	}

	/**
	 * Returns the long names of the books linked to one section through SectionBooks. Rows come
	 * back in the database's order, since there is no ORDER BY, and search turns each name back
	 * into a reference with parsePassage.
	 */
	@Override
	public String[] getBookNamesInSection(int aSection) {
		ArrayList<String> vResult = new ArrayList<String>();

		String[] vArguments = new String[] { "" + aSection };
		Cursor vBookNames = getDatabase().rawQuery("SELECT bn.Name" +
				" FROM BookNames bn" +
				" INNER JOIN SectionBooks sb ON sb.Division = bn.Division AND sb.Book = bn.Book" +
				" WHERE Section = ?", vArguments);
		if (vBookNames == null) return vResult.toArray(new String[0]);

		while (vBookNames.moveToNext()) {
			vResult.add(vBookNames.getString(0));
		}
		vBookNames.close();

		return vResult.toArray(new String[0]);
	}

	/**
	 * Reads one division name from DivisionNames, or returns null when there is none.
	 */
	@Override
	public String getDivisionName(int aDivision) {
		String vResult = null;
		String[] vArguments = new String[] { "" + aDivision };
		Cursor vTitle = getDatabase().rawQuery("SELECT Name FROM DivisionNames WHERE Division = ?", vArguments);
		if (vTitle == null) return vResult;

		if (vTitle.moveToFirst()) vResult = vTitle.getString(0);
		vTitle.close();

		return vResult;
	}

	/** {@inheritDoc} */
	@Override
	public String getBookShortName(int aDivision, int aBook) {
		// Reads the short name from BookNames; null when absent.
		String vResult = null;
		String[] vArguments = new String[] { ""+aDivision, ""+aBook };
		Cursor vBookName = getDatabase().rawQuery("SELECT ShortName FROM BookNames WHERE Division = ? AND Book = ?", vArguments);
		if (vBookName == null) return vResult;

		if (vBookName.moveToFirst()) vResult = vBookName.getString(0);
		vBookName.close();

		return vResult;
	}

	/**
	 * Reads the VerseName of the exact reference, or returns null when the row or cursor is
	 * missing.
	 */
	public String getVerseName(DictionaryReference aDictionaryWord) {
		String vResult = null;
		String[] vArguments = new String[] { "" + aDictionaryWord.getDivision(), "" + aDictionaryWord.getBook(), "" + aDictionaryWord.getChapter(), "" + aDictionaryWord.getVerse() };
		Cursor vBookName = getDatabase().rawQuery("SELECT VerseName FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?", vArguments);
		if (vBookName == null) return vResult;

		if (vBookName.moveToFirst()) vResult = vBookName.getString(0);
		vBookName.close();

		return vResult;
	}

	/**
	 * Always returns an empty string here, so lookupVerse appends nothing after the definition.
	 */
	public String getDictionaryNote(String aKey, int aVerseDivision) {
		return "";
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInRange(Passage aDictionaryWord) {
		// Because it calls hasVerseText with aForward true, the caller's passage may come back
		// with a lower verse number.
		return hasVerseText(aDictionaryWord, true);
	}

	/** {@inheritDoc} */
	@Override
	public int getBookCount(int aDivision) {
		// Uses MAX(Book) within a division, so a gap in book numbers does not reduce the count. It
		// returns 0 with no cursor or row.
		int vResult = 0;
		String[] vArguments = new String[] { "" + aDivision };
		Cursor vBooks = getDatabase().rawQuery("SELECT MAX(Book) FROM Content WHERE Division = ?", vArguments);
		if (vBooks == null) return vResult;

		if (vBooks.moveToFirst()) vResult = vBooks.getInt(0);
		vBooks.close();

		return vResult;
	}

	/**
	 * Uses MAX(Chapter) within one book, returning 0 with no cursor or row.
	 */
	@Override
	public int getChapterCount(int vDivision, int vBook) {
		int vResult = 0;
		String[] vArguments = new String[] { "" + vDivision, "" + vBook };
		Cursor vChapters = getDatabase().rawQuery("SELECT MAX(Chapter) FROM Content WHERE Division = ? AND Book = ?", vArguments);
		if (vChapters == null) return vResult;

		if (vChapters.moveToFirst()) vResult = vChapters.getInt(0);
		vChapters.close();

		return vResult;
	}	

	/** {@inheritDoc} */
	@Override
	public String formatReference(Passage aDictionaryWord) {
		// Topical and dictionary books show the entry's VerseName, falling back to the verse
		// number. Other books show only the verse number. An out-of-range passage gives the short
		// title followed by a fixed message, and the range check may lower the passage's verse
		// first.
		String vResult;
		if (isInRange(aDictionaryWord)) {
			if ("1".equals(normalizeName("Topical")) || "1".equals(normalizeName("IsDictionary"))) {
				vResult = null;
				String[] vArguments = new String[] { "" + aDictionaryWord.getDivision(), "" + aDictionaryWord.getBook(), "" + aDictionaryWord.getChapter(), "" + aDictionaryWord.getVerse() };
				Cursor vBookName = getDatabase().rawQuery("SELECT VerseName FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?", vArguments);
				if (vBookName != null) {
					if (vBookName.moveToFirst()) vResult = vBookName.getString(0);
					vBookName.close();
				}
				if (vResult == null) vResult = ((DictionaryReference) aDictionaryWord).getVerse() + "";
			} else {
				vResult = ((DictionaryReference) aDictionaryWord).getVerse() + "";
			}
		} else {
			vResult = getBookInfo().getShortTitle() + " No passage for selected reference";
		}
		return vResult;
	}

	/** {@inheritDoc} */
	@Override
	public Passage resolvePassage(Passage aDictionaryWord) {
		// Maps a passage to its base reference through the Mapping table, returning a copy of the
		// current passage so its book id and type are kept. A 0 in Book, Chapter or Verse of a
		// Mapping row matches any value, and a 0 in the chosen Base column keeps the input's
		// value. Row 2:0:0:0 mapped to base 1:0:0:0 turns 2:5:3:7 into 1:5:3:7.
		ensureOpen();
		
		DictionaryReference vOriginal = (DictionaryReference) getCurrentPassage().copy();
		try {
			String[] vArguments = new String[] { "" + aDictionaryWord.getDivision(), "" + aDictionaryWord.getBook(), "" + aDictionaryWord.getChapter(), "" + aDictionaryWord.getVerse() };
			// Several rows can match. The first one in descending BaseDivision, BaseBook and
			// BaseVerse order is used.
			Cursor vResult = getDatabase().rawQuery("SELECT BaseDivision, BaseBook, BaseChapter, BaseVerse FROM Mapping WHERE Division = ? AND Book IN (0, ?) AND Chapter IN (0, ?) AND Verse IN (0, ?) ORDER BY BaseDivision DESC, BaseBook DESC, BaseVerse DESC", vArguments);
			if (vResult != null) {
				if (vResult.moveToFirst()) {
					vOriginal.setDivision(vResult.getInt(0));
					vOriginal.setBook(vResult.getInt(1));
					vOriginal.setChapter(vResult.getInt(2));
					vOriginal.setVerse(vResult.getInt(3));
					if (vOriginal.getDivision() == 0)vOriginal.setDivision(aDictionaryWord.getDivision());
					if (vOriginal.getBook() == 0) vOriginal.setBook(aDictionaryWord.getBook());
					if (vOriginal.getChapter() == 0) vOriginal.setChapter(aDictionaryWord.getChapter());
					if (vOriginal.getVerse() == 0) vOriginal.setVerse(aDictionaryWord.getVerse());
				} else {
					vOriginal.setDivision(aDictionaryWord.getDivision());
					vOriginal.setBook(aDictionaryWord.getBook());
					vOriginal.setChapter(aDictionaryWord.getChapter());
					vOriginal.setVerse(aDictionaryWord.getVerse());
				}
				vResult.close();
			} else {
				vOriginal.setDivision(aDictionaryWord.getDivision());
				vOriginal.setBook(aDictionaryWord.getBook());
				vOriginal.setChapter(aDictionaryWord.getChapter());
				vOriginal.setVerse(aDictionaryWord.getVerse());
			}
		} catch (Exception vException) {
			// Something failed
		}
		return vOriginal;
	}

	@Override
	public String normalizeName(String aName) {
		String vResult = null;
		String[] vArguments = new String[] { aName };
		Cursor vProperty = getDatabase().rawQuery("SELECT Value FROM Definition WHERE Property = ?", vArguments);
		if (vProperty == null) return vResult;

		if (vProperty.moveToFirst()) vResult = vProperty.getString(0);
		vProperty.close();

		return vResult;
	}

	/** {@inheritDoc} */
	@Override
	public Passage getLastPassage(Passage aDictionaryWord) {
		// Reverse of resolvePassage: it maps a base reference back through Mapping. It writes into
		// the current passage object itself and returns it, so callers holding the current passage
		// see the change.
		ensureOpen();
		
		// A current passage without a book id gets this book's id and the "Dictionary" type before
		// it is filled in.
		DictionaryReference vOriginal = (DictionaryReference) getCurrentPassage();
		try {
			if (vOriginal.getBookId() == null) {
				vOriginal.setBookId(getBookId());
				vOriginal.setType("Dictionary");
			}
			String[] vArguments = new String[] { "" + aDictionaryWord.getDivision(), "" + aDictionaryWord.getBook(), "" + aDictionaryWord.getChapter(), "" + aDictionaryWord.getVerse() };
			Cursor vResult = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse FROM Mapping WHERE BaseDivision = ? AND BaseBook IN (0, ?) AND BaseChapter IN (0, ?) AND BaseVerse IN (0, ?)  ORDER BY Division DESC, Book DESC, Verse DESC", vArguments);
			if (vResult != null) {
				if (vResult.moveToFirst()) {
					vOriginal.setDivision(vResult.getInt(0));
					vOriginal.setBook(vResult.getInt(1));
					vOriginal.setChapter(vResult.getInt(2));
					vOriginal.setVerse(vResult.getInt(3));
					if (vOriginal.getDivision() == 0)vOriginal.setDivision(aDictionaryWord.getDivision());
					if (vOriginal.getBook() == 0) vOriginal.setBook(aDictionaryWord.getBook());
					if (vOriginal.getChapter() == 0) vOriginal.setChapter(aDictionaryWord.getChapter());
					if (vOriginal.getVerse() == 0) vOriginal.setVerse(aDictionaryWord.getVerse());
				} else {
					vOriginal.setDivision(aDictionaryWord.getDivision());
					vOriginal.setBook(aDictionaryWord.getBook());
					vOriginal.setChapter(aDictionaryWord.getChapter());
					vOriginal.setVerse(aDictionaryWord.getVerse());
				}
				vResult.close();
			} else {
				vOriginal.setDivision(aDictionaryWord.getDivision());
				vOriginal.setBook(aDictionaryWord.getBook());
				vOriginal.setChapter(aDictionaryWord.getChapter());
				vOriginal.setVerse(aDictionaryWord.getVerse());
			}
			// A mapped passage with no text is reset to 0:0:0:0. When the verse is empty but an
			// earlier verse has text, isInRange first moves the verse back instead.
			if (!isInRange(vOriginal)) {
				vOriginal.setDivision(0);
				vOriginal.setBook(0);
				vOriginal.setChapter(0);
				vOriginal.setVerse(0);
			}
		} catch (Exception vException) {
			// Something failed
		}
		return vOriginal;
	}

	/**
	 * Looks up an exact long or short book name and returns the current passage object set to that
	 * division and book at chapter 1, verse 1. It returns null when no name matches or there is no
	 * cursor.
	 */
	@Override
	public Passage parsePassage(String aPassage) {
		Passage vResult = getCurrentPassage();

		String[] vArguments = new String[] { aPassage.replaceAll("[']", "''"), aPassage.replaceAll("[']", "''") };
		Cursor vChapter = getDatabase().rawQuery("SELECT Division, Book FROM BookNames WHERE Name = ? OR ShortName = ?", vArguments);
		if (vChapter != null) {
			if (vChapter.moveToFirst()) {
				vResult.setDivision(vChapter.getInt(0));
				vResult.setBook(vChapter.getInt(1));
				vResult.setChapter(1);
				vResult.setVerse(1);
			} else {
				vResult = null;
			}
			vChapter.close();
		} else {
			vResult = null;
		}
		return vResult;
	}

	/**
	 * Returns the division numbers of DivisionNames rows with BibleTestament 1, not verse counts.
	 * The array is sized by a COUNT query and then filled in cursor order. With no cursor it
	 * returns an empty array.
	 */
	@Override
	public int[] getVerseCounts() {
		int[] vResult;
		Cursor vCount = getDatabase().rawQuery("SELECT COUNT(Division) FROM DivisionNames WHERE BibleTestament = 1", null);
		if (vCount != null) {
			if (vCount.moveToFirst()) {
				vResult = new int[vCount.getInt(0)];
			} else {
				vResult = null;
			}
			vCount.close();
			Cursor vDivisions = getDatabase().rawQuery("SELECT Division FROM DivisionNames WHERE BibleTestament = 1", null);
			if (vDivisions != null) {
				int vIndex = 0;
				while (vDivisions.moveToNext()) {
					vResult[vIndex] = vDivisions.getInt(0);
					vIndex++;
				}
				vDivisions.close();
			}
		} else {
			vResult = new int[] {};
		}
		return vResult;
	}

	/**
	 * The name is passed to LIKE as given, so a caller can include % wildcards. Each match is a
	 * copy of the current passage with the found reference, and the current passage itself is left
	 * untouched.
	 */
	public DictionaryReference[] findVersesByName(String aVerseName) {
		ArrayList<DictionaryReference> vResult = new ArrayList<>();

		String[] vArguments = new String[] { aVerseName };
		Cursor vQuery = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse FROM Content WHERE VerseName like ?", vArguments);
		if (vQuery != null) {
			while (vQuery.moveToNext()) {
				DictionaryReference vVerse = (DictionaryReference) getCurrentPassage().copy();
				vVerse.setDivision(vQuery.getInt(0));
				vVerse.setBook(vQuery.getInt(1));
				vVerse.setChapter(vQuery.getInt(2));
				vVerse.setVerse(vQuery.getInt(3));
				vResult.add(vVerse);
			}
			vQuery.close();
		}
		return vResult.toArray(new DictionaryReference[0]);
	}

	/** {@inheritDoc} */
	@Override
	public String[] getSectionNames() {
		// Returns section names in database order. Search treats each name's index plus one as its
		// Section number.
		ArrayList<String> vResult = new ArrayList<String>();

		Cursor vSectionList = getDatabase().rawQuery("SELECT Name FROM SectionNames", null);
		if (vSectionList == null) return vResult.toArray(new String[0]);

		while (vSectionList.moveToNext()) {
			vResult.add(vSectionList.getString(0));
		}
		vSectionList.close();

		return vResult.toArray(new String[0]);
	}

	/**
	 * Returns division names in database order. Search treats each name's index plus one as its
	 * Division number.
	 */
	@Override
	public String[] getTitles() {
		ArrayList<String> vResult = new ArrayList<String>();

		Cursor vBookList = getDatabase().rawQuery("SELECT Name FROM DivisionNames", null);
		if (vBookList == null) return vResult.toArray(new String[0]);

		while (vBookList.moveToNext()) {
			vResult.add(vBookList.getString(0));
		}
		vBookList.close();

		return vResult.toArray(new String[0]);
	}

	/** {@inheritDoc} */
	@Override
	public int getDivisionCount() {
		// Uses MAX(Division) from Content and returns 0 with no cursor or row.
		int vResult = 0;
		Cursor vDivisions = getDatabase().rawQuery("SELECT MAX(Division) FROM Content", null);
		if (vDivisions == null) return vResult;

		if (vDivisions.moveToFirst()) vResult = vDivisions.getInt(0);
		vDivisions.close();

		return vResult;
	}
}
