package com.obtevio.cadrebible.calendar;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.book.Refreshable;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each query goes through getDatabase() from BaseBook, so every method here expects that database
 * to be usable.
 */
public class DevotionalDatabase
	extends BaseBook
{
    /**
     * Set by setUpdateListener and cleared by releaseListener. When it is not null,
     * markReadingVisited calls refresh on it after each write. While it is null, no one is told
     * about the change.
     */
    private Refreshable updateListener = null;

	/**
	 * super(aBookId) runs first because getReadings and setCurrentPassage both query the
	 * Definition table through getDatabase. The first current passage is a reference for today.
	 * Its readings-per-day count comes from getReadings, which always returns at least one entry.
	 */
	public DevotionalDatabase(String aBookId)
	  throws InstantiationException
	{
		super(aBookId);

		// setCurrentPassage receives this reference next, and a division below the start year is
		// moved onto the calendar there.
		Passage vCurrentPassage = new DevotionalReference("Devotional", aBookId);
		((DevotionalReference)vCurrentPassage).setReadingsPerDay(getReadings().length);
		((DevotionalReference)vCurrentPassage).setFromDate(new Date());
		setCurrentPassage(vCurrentPassage);
	}

	/**
	 * Returns the highest verse number stored for the three keys, not a count of rows. A chapter
	 * holding verses 1, 2 and 5 reports 5. The result stays 0 if rawQuery gives no cursor.
	 */
	@Override
	public int verseCount(int aDevotional, int aDate, int aChapter)
	{
		// Get the number of verses in this chapter
		int vVerseCount = 0;
		// rawQuery only binds String arguments, so each int key is turned into text by
		// concatenating it with an empty string.
		String[] vParams = { (aDevotional + ""), (aDate + ""), (aChapter + "") };
		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Verse)"
	    	+ " FROM Content"
	    	+ " WHERE Division = ?"
	    	+ " AND Book = ?"
	    	+ " AND Chapter = ?", vParams);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vVerseCount = vCursor.getInt(0);}

			vCursor.close();
		}

		return vVerseCount;
	}

	/**
	 * Builds one SQL SELECT of (Division, Book, Chapter, Verse) in one of three ways. Verse
	 * references in the query become lookups, a Strong's setting becomes a Concordance search, and
	 * otherwise the verse text is searched by mode. An optional section filter then wraps that
	 * SELECT. The method counts every match with countQuery, then reruns the SELECT limited to one
	 * page and turns each row into a DevotionalReference. The QueryResult holds the full count and
	 * only that page.
	 */
	@Override
	public QueryResult search(String aQuery, int aVerseCount, int aPage)
	{
		// Each preference falls back to the app-wide default from Utils when the user has never
		// set it.
		SharedPreferences vSearchPreference = Utils.getPreferences();
		boolean vIsCaseSensitive = vSearchPreference.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		boolean vIsWholeWord = vSearchPreference.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords"));
		int vSearchMode = vSearchPreference.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
		int vSearchStrongs = vSearchPreference.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs"));
		String vSearchSectionString = vSearchPreference.getString("SearchSections", Utils.getStringSetting("SearchSections"));
		String[] vSearchSections = null;
		// The section list is split on commas without trimming, so "A, B" yields " B", which
		// matches only a name stored with that leading space.
		if (vSearchSectionString != null && vSearchSectionString.length() > 0)
			{vSearchSections = vSearchSectionString.split(",");}

		// Determine language
		Locale vDevotionalLanguage = Locale.ENGLISH;
		// The language only affects how terms are lowercased for the whole-word GLOB checks.
		// Hebrew books use the "he" locale and all others use English.
		if (normalizeName("IsHebrew").equals("1"))
			{vDevotionalLanguage = new Locale("he");}

		int vMatchCount = 0;
		String vSearchQuery = "";
		ArrayList<Passage> vMatchedPassages = new ArrayList<Passage>();

		// Matches a book token of two or more letters or digits 1-9, a space, then chapter:verse
		// with an optional "-" or "," and more digits. "John 3:16" and "Jn 3:16-18" both match. In
		// "1 John 3:16" only "John 3:16" matches, because "1" alone is too short.
		Pattern vPattern = Pattern.compile("[1-9A-Za-z]{2,} [0-9]{1,}:[0-9]{1,}[-,]{0,1}[0-9]{0,}");
		Matcher vMatcher = vPattern.matcher(aQuery);

		if (vMatcher.find())
		{
			// Query contains a bible verse lookup
			vSearchQuery = "";
			do
			{
				// Each match is handled separately, so "John 3:16 Ps 23:1" produces two SELECTs
				// joined by UNION.
				String vLookupQuery = aQuery.substring(vMatcher.start(), vMatcher.end());
				// Splitting on space, colon, comma and hyphen gives the fields. "Jn 3:16-18"
				// becomes [Jn, 3, 16, 18], whose four fields select the BETWEEN range. "John 3:16"
				// gives three fields and selects a single verse.
				String[] vVerseLookup = vLookupQuery.split("[ :,-]");
				if (vVerseLookup.length > 3)
				{
					// The book token is matched as a prefix of the full name, of the short name,
					// or of the short name with its spaces removed. "Jn" can therefore match a
					// short name such as "Jn" or a name beginning "Jn". Every SELECT ends in "
					// UNION ", so repeated references collapse into one set of distinct rows.
					vSearchQuery += "SELECT c.Division, c.Book, c.Chapter, c.Verse"
				    	+ " FROM Content c"
				    	+ " INNER JOIN BookNames bn"
				    	+ " ON bn.Division = c.Division"
				    	+ " AND bn.Book = c.Book"
				    	+ " WHERE (bn.Name LIKE '" + vVerseLookup[0] + "%'"
				    	+ " OR bn.ShortName LIKE '" + vVerseLookup[0] + "%'"
				    	+ " OR replace(bn.ShortName, ' ', '') LIKE '" + vVerseLookup[0] + "%')"
				    	+ " AND c.Chapter = " + vVerseLookup[1]
				    	+ " AND c.Verse BETWEEN " + vVerseLookup[2] + " AND " + vVerseLookup[3]
				    	+ " UNION ";
				}
				else
				{
					vSearchQuery += "SELECT c.Division, c.Book, c.Chapter, c.Verse"
				    	+ " FROM Content c"
				    	+ " INNER JOIN BookNames bn"
				    	+ " ON bn.Division = c.Division"
				    	+ " AND bn.Book = c.Book"
				    	+ " WHERE (bn.Name LIKE '" + vVerseLookup[0] + "%'"
				    	+ " OR bn.ShortName LIKE '" + vVerseLookup[0] + "%'"
				    	+ " OR replace(bn.ShortName, ' ', '') LIKE '" + vVerseLookup[0] + "%')"
				    	+ " AND c.Chapter = " + vVerseLookup[1]
				    	+ " AND c.Verse = " + vVerseLookup[2]
				    	+ " UNION ";
				}
			} while (vMatcher.find());
			// Removes the final " UNION ", which is seven characters long, so the statement ends
			// on the last SELECT.
			vSearchQuery = vSearchQuery.substring(0, vSearchQuery.length() - 7);
		}
		else
		{
			// Escape quotes so the search text stays inside its SQL literals
			aQuery = aQuery.replace("'", "''");

			// SearchStrongs 1 limits the Concordance search to division 1 and 2 limits it to
			// division 2. Any other positive value searches both.
			if (vSearchStrongs > 0)
			{
				String vTestaments = "1, 2";
				if (vSearchStrongs == 1)
					{vTestaments = "1";}
				else if (vSearchStrongs == 2)
					{vTestaments = "2";}

				// Each space-separated term becomes its own quoted literal: "H157 G25" gives
				// 'H157','G25' for the IN list, compared against the trimmed Label column.
				String vStrongsSearch = "'" + aQuery.replaceAll(" ", "','") + "'";
				vSearchQuery = "SELECT Division, Book, Chapter, Verse FROM Concordance WHERE Division IN (" + vTestaments + ") AND TRIM(Label) IN (" + vStrongsSearch + ")";
			}
			else
			{
				// SQLite's LIKE ignores case for ASCII letters and GLOB does not, so
				// case-sensitive searches switch to GLOB. Each user wildcard is converted to the
				// matching form: % becomes * under GLOB, and * becomes % under LIKE.
				String vLikeOperator = "LIKE", vWildcard = "%";
				if (vIsCaseSensitive)
				{
					vLikeOperator = "GLOB";
					vWildcard = "*";
					aQuery = aQuery.replaceAll("[%]", "*");
				}
				else
					{aQuery = aQuery.replaceAll("[*]", "%");}

				// Mode 0 matches any word, 1 requires all words, 2 treats the whole query as one
				// phrase, and 3 reads "and"/"or" as operators. No other value assigns a query
				// here.
				switch (vSearchMode)
				{
					// Each space-separated word becomes "(VerseText LIKE '%word%' ...)" joined by
					// OR. With whole words on, a GLOB is added that requires a non-letter just
					// before and just after the word. For "grace peace" without that option the
					// clause is "(VerseText LIKE '%grace%' ) OR (VerseText LIKE '%peace%' )".
					case 0:
						StringBuilder vOrInDatabaseSearch = new StringBuilder();
						String[] vOrInDatabaseQueryArray = aQuery.split("[ ]");
						String vWholeWordOrInDatabase = "";
						for (String vString : vOrInDatabaseQueryArray)
						{
							if (vIsWholeWord)
							{
								vWholeWordOrInDatabase = (vIsCaseSensitive ?"AND VerseText GLOB '*[^A-Za-z]"
								    + vString.replaceAll("[%]", "*")
								    + "[^A-Za-z]*'"
								    : "AND LOWER(VerseText) GLOB '*[^A-Za-z]"
								    + vString.replaceAll("[%]", "*").toLowerCase(vDevotionalLanguage)
								    + "[^A-Za-z]*'"
								    );
							}

							// The whole-word clause is rebuilt for each word because the variable
							// holding it persists across iterations. It stays empty when the
							// option is off.
							vOrInDatabaseSearch.append("(VerseText " + vLikeOperator + " '" + vWildcard + vString + vWildcard + "' " + vWholeWordOrInDatabase + ") OR ");
						}
						// Cuts the trailing " OR " (four characters). An empty query still splits
						// into one empty word, so the single clause becomes '%%' and matches every
						// verse with text.
						if (vOrInDatabaseSearch != null && vOrInDatabaseSearch.length() > 4)
							{vOrInDatabaseSearch.setLength(vOrInDatabaseSearch.length() - 4);}

						vSearchQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vOrInDatabaseSearch;
						break;

					// Same as mode 0, but the clauses are joined by AND, so a verse must contain
					// every word.
					case 1:
						StringBuilder vAndInDatabaseSearch = new StringBuilder();
						String[] vAndInDatabaseQueryArray = aQuery.split("[ ]");
						String vWholeWordAndInDatabase = "";
						for (String vString : vAndInDatabaseQueryArray)
						{
							if (vIsWholeWord)
							{
								vWholeWordAndInDatabase = (vIsCaseSensitive ?"AND VerseText GLOB '*[^A-Za-z]"
								    + vString.replaceAll("[%]", "*")
								    + "[^A-Za-z]*'"
								    : "AND LOWER(VerseText) GLOB '*[^A-Za-z]"
								    + vString.replaceAll("[%]", "*").toLowerCase(vDevotionalLanguage)
								    + "[^A-Za-z]*'"
								    );
							}

							vAndInDatabaseSearch.append("(VerseText " + vLikeOperator + " '" + vWildcard + vString + vWildcard + "' " + vWholeWordAndInDatabase + ") AND ");
						}
						// Cuts the trailing " AND ", which is five characters.
						if (vAndInDatabaseSearch != null && vAndInDatabaseSearch.length() > 5)
							{vAndInDatabaseSearch.setLength(vAndInDatabaseSearch.length() - 5);}

						vSearchQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vAndInDatabaseSearch;
						break;

					// Braces are stripped from VerseText before matching, so a phrase still
					// matches where the stored text carries { } markers inside it. The query is
					// not split, so its spaces must match exactly.
					case 2:
						vSearchQuery = "SELECT Division, Book, Chapter, Verse FROM Content c"
					    	 + " WHERE replace(replace(VerseText, '}', ''), '{', '') "
					    	 + vLikeOperator
					    	 + " '" + vWildcard + aQuery + vWildcard + "'"
					    	 + " " + (vIsWholeWord ? (vIsCaseSensitive ?"AND replace(replace(VerseText, '}', ''), '{', '') GLOB '*[^A-Za-z]"
					    		       + aQuery.replaceAll("[%]", "*")
					    		       + "[^A-Za-z]*'"
					    		       : "AND LOWER(replace(replace(VerseText, '}', ''), '{', '')) GLOB '*[^A-Za-z]"
					    		           + aQuery.replaceAll("[%]", "*").toLowerCase(vDevotionalLanguage)
					    		           + "[^A-Za-z]*'"
					    		           ) : "");
						break;

					// Mode 3 builds an OR of parenthesised AND groups. "faith and hope or love"
					// becomes ((faith) AND (hope)) OR ((love)).
					case 3:
						StringBuilder vCombinationInDatabaseSearch = new StringBuilder();
						// "AND"/"And" and "OR"/"Or" are normalised to lower case first, so any of
						// those spellings, including plain lower case, act as operators. The split
						// is then on " or " into groups.
						String[] vCombinationInDatabaseQueryArray = aQuery.replaceAll(" (AND|And) ", " and ").replaceAll(" (OR|Or) ", " or ").split("( or )");
						String vWholeWordCombinationInDatabase = "";
						for (String vOrString : vCombinationInDatabaseQueryArray)
						{
							vCombinationInDatabaseSearch.append("(");
							String[] vCombinationInDatabaseQueryArray2 = vOrString.split("( and )");
							for (String vAndString : vCombinationInDatabaseQueryArray2)
							{
								if (vIsWholeWord)
								{
									vWholeWordCombinationInDatabase = (vIsCaseSensitive ?"AND VerseText GLOB '*[^A-Za-z]"
									    + vAndString.replaceAll("[ ]", vWildcard)
									    + "[^A-Za-z]*'"
									    : "AND LOWER(VerseText) GLOB '*[^A-Za-z]"
									    + vAndString.replaceAll("[ ]", vWildcard).toLowerCase(vDevotionalLanguage)
									    + "[^A-Za-z]*'"
									    );
								}

								// Spaces left inside a term become the wildcard, so "living water"
								// also matches "living ... water" with other text between.
								vCombinationInDatabaseSearch.append("(VerseText " + vLikeOperator + " '" + vWildcard + vAndString.replaceAll(" ", vWildcard) + vWildcard + "' " + vWholeWordCombinationInDatabase + ") AND ");
							}
							// This trim runs once per OR group. It removes that group's own
							// trailing " AND " before the group is closed with ") OR ".
							if (vCombinationInDatabaseSearch != null && vCombinationInDatabaseSearch.length() > 5)
								{vCombinationInDatabaseSearch.setLength(vCombinationInDatabaseSearch.length() - 5);}

							vCombinationInDatabaseSearch.append(") OR ");
						}
						if (vCombinationInDatabaseSearch != null && vCombinationInDatabaseSearch.length() > 4)
							{vCombinationInDatabaseSearch.setLength(vCombinationInDatabaseSearch.length() - 4);}

						vSearchQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vCombinationInDatabaseSearch;
						break;
				}
			}
		}

		// Each configured entry is checked in turn: a section name adds every book in that
		// section, a division title adds the whole division, and anything else is parsed as a book
		// name. The original SELECT becomes a subquery aliased c, so the same filter applies to
		// all three query kinds.
		if (vSearchSections != null && vSearchSections.length > 0)
		{
			StringBuilder vBookFilter = new StringBuilder();
			List<String> vSections = Arrays.asList(getSectionNames());
			List<String> vTestaments = Arrays.asList(getTitles());

			for (String vSection : vSearchSections)
			{
				// The section number is taken as the name's position in getSectionNames plus one.
				// Entry 0 maps to section 1.
				if (vSections.contains(vSection))
				{
					final String[] vBooks = getBookNamesInSection(vSections.indexOf(vSection) + 1);
					if (vBooks != null && vBooks.length > 0)
					{
						for (String vBook : vBooks)
						{
							// parsePassage sets division, book, chapter and verse on the object
							// returned by getCurrentPassage. It returns null when no book name or
							// short name matches exactly, and such books are skipped.
							final DevotionalReference vReference = (DevotionalReference)parsePassage(vBook);

							if (vReference != null)
								{vBookFilter.append("(Division = " + vReference.getDivision() + " AND Book = " + vReference.getBook() + ") OR ");}
						}
					}
				}
				else if (vTestaments.contains(vSection))
					{vBookFilter.append("(Division = " + (vTestaments.indexOf(vSection) + 1) + ") OR ");}
				else
				{
					// Division titles are matched against getTitles, and their position plus one
					// is used as the division number. An entry matching neither a section nor a
					// title is looked up as a single book.
					final DevotionalReference vReference = (DevotionalReference)parsePassage(vSection);
					if (vReference != null)
						{vBookFilter.append("(c.Division = " + vReference.getDivision() + " AND c.Book = " + vReference.getBook() + ") OR ");}
				}
			}
			// Removes the last " OR ". The filter only wraps the query when at least one entry
			// resolved, so an unknown section leaves the search unfiltered.
			if (vBookFilter != null && vBookFilter.length() > 4)
				{vBookFilter.setLength(vBookFilter.length() - 4);}

			// Filtering happens after the search SELECT, so the count below already reflects the
			// section filter.
			if (vBookFilter != null && vBookFilter.length() > 0)
				{vSearchQuery = "SELECT Division, Book, Chapter, Verse FROM (" + vSearchQuery + ") c WHERE (" + vBookFilter + ")";}
		}

		// The match count comes from the unpaged query, so the total can be larger than the
		// passages returned for one page.
		Cursor vCursor = getDatabase().rawQuery(countQuery(vSearchQuery), null);
		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vMatchCount = vCursor.getInt(0);}
			vCursor.close();
		}

		// Enforce page limit
		vSearchQuery += " LIMIT " + aVerseCount + " OFFSET " + (aPage - 1) * aVerseCount;

		// Pages start at 1. With aVerseCount 20 and aPage 3, the query is limited to 20 rows
		// starting at offset 40.
		vCursor = getDatabase().rawQuery(vSearchQuery, null);
		if (vCursor != null)
		{
			// A new DevotionalReference is created for every row because each one is kept in the
			// result list.
			while (vCursor.moveToNext())
			{
				final DevotionalReference vReference = new DevotionalReference("Devotional", getBookId());
				vReference.setDivision(vCursor.getInt(0));
				vReference.setBook(vCursor.getInt(1));
				vReference.setChapter(vCursor.getInt(2));
				vReference.setVerse(vCursor.getInt(3));
				vMatchedPassages.add(vReference);
			}
			vCursor.close();
		}

		// The count and the page travel together so a caller can work out how many pages exist.
		return new QueryResult(vMatchCount, vMatchedPassages.toArray(new Passage[0]));
	}

	/**
	 * Returns the full book name for the two keys, or null when BookNames has no such row.
	 */
	@Override
	public String getBookName(int aDivision, int aBook)
	{
		// Get the name of the book
		String vDate = null;
		String[] vParams = { (aDivision + ""), (aBook + "") };
		Cursor vCursor = getDatabase().rawQuery("SELECT Name"
	    	+ " FROM BookNames"
	    	+ " WHERE Division = ?"
	    	+ " AND Book = ?", vParams);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vDate = vCursor.getString(0);}

			vCursor.close();
		}

		return vDate;
	}

	/**
	 * Always returns null, whatever reference or reading is passed.
	 */
	@Override
	public String lookupVerse(String aVerseReference, int aReading)
	{
		return null;
	}

	/**
	 * Delegates with the date heading enabled.
	 */
	@Override
	public String formatPassage(Passage aPassage, String aIdentifier, int aPageWidth, int aPageHeight, boolean aOutput, boolean aShowVerses, String aEncodedKeywords, String aFilterKey)
	{
		return formatPassageWithOptions(aPassage, aIdentifier, aPageWidth, aPageHeight, aOutput, aShowVerses, aEncodedKeywords, true, aFilterKey);
	}

	/**
	 * Passes true for both the date heading and link flags to formatPassageFull.
	 */
	public String formatPassageWithOptions(Passage aPassage, String aIdentifier, int aPageWidth, int aPageHeight, boolean aOutput, boolean aShowVerses, String aEncodedKeywords, boolean aShowDateHeading, String aFilterKey)
	{
		return formatPassageFull(aPassage, aIdentifier, aPageWidth, aPageHeight, aOutput, aShowVerses, aEncodedKeywords, true, true, aFilterKey);
	}

	/**
	 * Produces the page for one passage. When aOutput is set it first writes a head of CSS and
	 * JavaScript chosen by navigation mode. It then queries the verses and rewrites inline tokens
	 * ([link:], [notelink:], [summarylink:], [url:], [img:]) into HTML. With aShowVerses it wraps
	 * words and verses in spans for highlights, search terms and anchors. The result is null if
	 * the filter key becomes allowed mid-render.
	 */
	@Override
	public String formatPassageFull(Passage aPassage, String aIdentifier, int aPageWidth, int aPageHeight, boolean aOutput, boolean aShowVerses, String aEncodedKeywords, boolean aShowDateHeading, boolean aMakeLinks, String aFilterKey)
	{
        // Registers aFilterKey. The verse and word loops stop as soon as isAllowed reports true
        // for this key, and the method's end either returns null or calls removeFilter for it.
        addFilter(aFilterKey);

		// Ensure that the database is ready
		if (!isDatabaseOpen())
			openDatabase();

		// Make sure we have a selected passage
		if (aShowDateHeading && (aPassage.getChapter() == 0 || aPassage.getVerse() == 0))
		{
			// This rewrites the caller's passage to chapter 1, verse 1. It becomes the current
			// passage only if the current one also lacks a chapter or verse.
			aPassage.setChapter(1);
			aPassage.setVerse(1);
			if (getCurrentPassage().getChapter() == 0 || getCurrentPassage().getVerse() == 0)
				setCurrentPassage(aPassage);
		}

		// Read the display settings
		SharedPreferences vPreferences = Utils.getPreferences();
		// Display settings are read under keys prefixed with aIdentifier, so each view that calls
		// this can keep its own font, theme and layout.
		int vTextSize = vPreferences.getInt(aIdentifier + "FontSize", Utils.getIntSetting(aIdentifier + "FontSize"));
		String vFontName = vPreferences.getString(aIdentifier + "FontName", Utils.getStringSetting(aIdentifier + "FontName"));
		String vSelectedTheme = vPreferences.getString(aIdentifier + "SelectedTheme", Utils.getStringSetting(aIdentifier + "SelectedTheme"));
		// A theme is stored as one settings string under "Themes_" plus its name.
		// Utils.getSettings parses it into a map, from which each colour is read.
		Map<String, Object> vTheme = Utils.getSettings(vPreferences.getString("Themes_" + vSelectedTheme, Utils.getStringSetting("Themes_" + vSelectedTheme)));
		int vBackgroundColour = Utils.parseColour(vTheme, "BackgroundColour", false);
		int vTextColour = Utils.parseColour(vTheme, "TextColour", false);
		int vVerseNumberColour = Utils.parseColour(vTheme, "VerseNumberColour", false);
		int vSelectedVerseNumberColour = Utils.parseColour(vTheme, "SelectedVerseNumberColour", false);
		int vLinkColour = Utils.parseColour(vTheme, "LinkColour", false);
		int vSearchHighlightColour = Utils.parseColour(vTheme, "SearchHighlightColour", false);
		boolean vParagraphMode = vPreferences.getBoolean(aIdentifier + "ParagraphMode", Utils.getBooleanSetting(aIdentifier + "ParagraphMode"));
		boolean vChapterHeadings = vPreferences.getBoolean(aIdentifier + "ChapterHeadings", Utils.getBooleanSetting(aIdentifier + "ChapterHeadings"));
		int vNavMode = vPreferences.getInt(aIdentifier + "NavMode", Utils.getIntSetting(aIdentifier + "NavMode"));
		int vLinkMode = vPreferences.getInt(aIdentifier + "LinkMode", Utils.getIntSetting(aIdentifier + "LinkMode"));
		// NavMode 1 gives two columns. Any value above 1 uses the vertical scrolling page below,
		// and 0 or 1 use horizontal columns.
		boolean vTwoColumns = (vNavMode == 1);
		boolean vShowAttachments = vPreferences.getBoolean(aIdentifier + "ShowAttachments", Utils.getBooleanSetting(aIdentifier + "ShowAttachments"));
		boolean vShowHighlights = vPreferences.getBoolean(aIdentifier + "ShowHighlightsUnderlines", Utils.getBooleanSetting(aIdentifier + "ShowHighlightsUnderlines"));
		int vSwipeSensitivity = Utils.getPreferences().getInt("SwipeSensitivity", Utils.getIntSetting("SwipeSenstivity"));
		boolean vIsCaseSensitive = vPreferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		// Case-insensitive searches upper-case the keyword list here. The word matching later
		// upper-cases each word the same way before comparing.
		if (!vIsCaseSensitive && aEncodedKeywords != null)
			{aEncodedKeywords = aEncodedKeywords.toUpperCase(Locale.ENGLISH);}

		// Image tokens are resolved against this folder, named after the book id inside the
		// library directory.
		String vDataPath = Utils.getLibraryDirectory();
		String vBookPath = vDataPath + File.separator + getBookId();

		StringBuilder vAllVerses = new StringBuilder();

		// Without aOutput no html, head or body tags are written, and the result is just the verse
		// markup.
		if (aOutput)
		{
			// highlightSelection toggles the .selected and .deselected classes. The verse
			// background takes the text colour and fades back to the page background over 0.4 s.
			vAllVerses.append("<html><head><meta name=\"viewport\" content=\"\"/><style type=\"text/css\">.selected {background: #"
					+ String.format("%06x", vTextColour)
					+ "; -webkit-transition: background 0.4s linear;} .deselected {background: #"
					+ String.format("%06x", vBackgroundColour) + "; -webkit-transition: background 0.4s linear;}");

			// Vertical scrolling layout for NavMode 2 and above.
			if (vNavMode > 1)
			{
				// Vertically scrolling page
				if (!vFontName.startsWith("Droid"))
				{
					// Fonts whose names start with "Droid" get no @font-face rule. An empty name
					// falls back to DejaVuSans, which later rules then use as the body font.
					if (!vFontName.equals(""))
						{vAllVerses.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");}
					else
					{
						vFontName = "DejaVuSans";
						vAllVerses.append("@font-face {font-family: 'DejaVuSans'; src: url('file:///android_asset/fonts/DejaVuSans.png');}");
					}
				}

				// Hebrew books (IsHebrew = "1") set the body direction to right-to-left. All
				// colours are written as six-digit hex from the theme's int values.
				vAllVerses.append("body, table {margin: 8px; padding: 0; color: #" + String.format("%06x", vTextColour)
						+ "; background-color: #" + String.format("%06x", vBackgroundColour)
						+ "; font: " + vTextSize + "px \"" + vFontName + "\", sans-serif; "
						+ (normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "")
						+ "; line-height: 1.4;} a:link {color: #" + String.format("%06x", vVerseNumberColour)
						+ "; text-decoration: none; font-weight: bold;} a:visited {color: #" + String.format("%06x", vVerseNumberColour)
						+ "} a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;} span.searchterm {color: #"
						+ String.format("%06x", vSearchHighlightColour) + "}");
				vAllVerses.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");

				// LinkMode 1 draws links with a dotted underline and 2 makes them small
				// superscript. Mode 0 adds no span.link rule.
				switch (vLinkMode)
				{
					case 1:
						vAllVerses.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
						break;

					case 2:
						vAllVerses.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}");
						break;
				}

				vAllVerses.append(".contentdiv {padding-right:15px}");
				vAllVerses.append("</style>");
				vAllVerses.append("<script src='jquery.js'></script>");
				vAllVerses.append("<script src='rangy-core.js'></script>");
				vAllVerses.append("<script src='rangy-serializer.js'></script>");
				vAllVerses.append("<script src='android.selection.js'></script>");
				// Page-wide JavaScript state shared by the touch, scroll and prefetch handlers
				// written after it.
				vAllVerses.append("<script type=\"text/javascript\">var mTouchEndWorkAround = true; var mTouchStartX = 0; var mTouchStartY = 0; var mTouchAtTop = false; var mTouchAtBottom = false; var mLastScrollStop = -1; var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null; var mTouchMoved = false;\n");
				// Debounces scrolling: every scroll event restarts a 100 ms timer, so findTopVerse
				// runs once after scrolling pauses.
				vAllVerses.append("function waitForScrollToStop(aEvent) {if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(findTopVerse, 100);}\n");
				vAllVerses.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; try {var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop) {vTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END findTopVerse*/\n");

				// For NavMode 3 and above checkPrefetch does nothing. Otherwise it asks the host
				// for following content near the bottom while scrolling down, and for leading
				// content near the top while scrolling up.
				if (vNavMode >= 3)
					{vAllVerses.append("function checkPrefetch(){}\n");}
				else
					{vAllVerses.append("function checkPrefetch() {try {if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().top; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading'); var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().top); var vFollowingBottom = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? document.body.scrollHeight : vFollowingDiv.getBoundingClientRect().bottom); /*console.log('Following Offset: ' + vFollowingOffset + '; Following Bottom: ' + vFollowingBottom + '; Scroll Bottom: ' + (window.pageYOffset + document.body.clientHeight));*/ if ((vFollowingOffset < 100 || window.pageYOffset + document.body.clientHeight >= vFollowingBottom) && window.pageYOffset > mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} else if ((window.pageYOffset == 0 || (vMainOffset > 100 || typeof vLeadingDiv == 'undefined')) && window.pageYOffset < mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = window.pageYOffset;/*mCurrentOffset*/; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {console.log(err.message);}} /*END checkPrefetch*/\n");}

				// Recolours a verse number when it is selected, and back to the normal colour when
				// it is deselected.
				vAllVerses.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#"
						+ String.format("%06x", vSelectedVerseNumberColour) + "';} /*END selectVerse*/\n");
				vAllVerses.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#"
						+ String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerse*/\n");
				// These are empty in the vertical layout but still defined, so script calls to
				// these names resolve.
				vAllVerses.append("function snapToColumn() {/*place holder*/} /*END snapToColumn*/\n");
				vAllVerses.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {}\n");
				vAllVerses.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};\n");

				// With the date heading on, the verse span gets "selected" and 400 ms later
				// "deselected", so the CSS transitions flash it once. Otherwise the function is
				// empty.
				if (aShowDateHeading)
					{vAllVerses.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}\n");}
				else
					{vAllVerses.append("function highlightSelection (aReference) {}");}

				// In NavMode 3 and above, the start of a touch records its position and whether
				// the page was at its top or bottom edge.
				if (vNavMode >= 3)
				{
					vAllVerses.append("function onTouchStart(aEvent) {mTouchStartX = aEvent.changedTouches[0].screenX; mTouchStartY = aEvent.changedTouches[0].screenY; mTouchAtTop = document.body.scrollTop == 0; mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;}");
					vAllVerses.append("function onTouchEnd(aEvent) {mTouchEndWorkAround = false; var vTouchEndX = aEvent.changedTouches[0].screenX; var vTouchEndY = aEvent.changedTouches[0].screenY; respondToTouchEnd(vTouchEndX, vTouchEndY);}");

					// Horizontal swipes turn the page when swiping is enabled
					if (vSwipeSensitivity > 0)
					{
						// A touch that moved less than 96 px vertically is checked as a swipe.
						// With sensitivity 120, a start at x=400 and end at x=250 goes forward
						// (250 < 280), an end at x=530 goes back, and anything between finds the
						// top verse. Other touches either find the top verse at an edge or wait
						// for scrolling to stop.
						vAllVerses.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {if (aTouchEndX < mTouchStartX - "
								+ vSwipeSensitivity
								+ ") {window.location='internal://pageforward';} else if (aTouchEndX > mTouchStartX + "
								+ vSwipeSensitivity
								+ ") {window.location='internal://pageback';} else {findTopVerse();}} else if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {findTopVerse();/*window.location='internal://pageback';*/} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {findTopVerse();/*window.location='internal://pageforward';*/} else {waitForScrollToStop(null); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;}");
					}
					else
					{
						// Without swipes every touch end reports the top verse. Edge and scroll
						// handling then follow as in the swipe version.
						vAllVerses.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {findTopVerse(); if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {findTopVerse();/*window.location='internal://pageback';*/} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {findTopVerse();/*window.location='internal://pageforward';*/} else {waitForScrollToStop(null); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;}");
					}

					vAllVerses.append("addEventListener('touchstart', onTouchStart);\n");
					vAllVerses.append("addEventListener('touchend', onTouchEnd);\n");
				}
				else
				{
					// For NavMode 2, a touch that moved installs the scroll debouncer. If no timer
					// is pending 50 ms later, checkNoFling reports the top verse directly, because
					// no scroll will arrive to do it.
					vAllVerses.append("function checkNoFling() {if (mTimeoutHandle === null) {findTopVerse();}}\n");
					vAllVerses.append("function onTouchStart(aEvent) {mScrolledAfterTouch = false; if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}\n");
					vAllVerses.append("function onTouchEnd(aEvent) {if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}}\n");
					vAllVerses.append("function onTouchMove(aEvent) {mTouchMoved = true;}\n");
					vAllVerses.append("addEventListener('touchstart', onTouchStart);\n");
					vAllVerses.append("addEventListener('touchend', onTouchEnd);\n");
					vAllVerses.append("addEventListener('touchmove', onTouchMove);\n");
					vAllVerses.append("addEventListener('touchcancel', findTopVerse);\n");
				}

				// The reference string bookId:division:book:chapter:verse has the same form as the
				// verse span and verseselector ids written later. In NavMode 2, onload also asks
				// the host for leading content.
				if (aPassage.getVerse() > 0)
				{
					if (vNavMode >= 3)
					{
						vAllVerses.append("window.onload = function() {scrollToReferenceSafely('"
								+ aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
								+ aPassage.getChapter() + ":" + aPassage.getVerse()
								+ "', true, true);\n} </script></head><body>"
								+ (aShowDateHeading ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					}
					else
					{
						vAllVerses.append("window.onload = function() {scrollToReferenceSafely('"
								+ aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
								+ aPassage.getChapter() + ":" + aPassage.getVerse()
								+ "', false, true); /*window.onscroll = scrolling;*/ window.location='internal://prefetch?leading';\n}</script></head><body>"
								+ (aShowDateHeading ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					}
				}
				else
				{
					// With no verse selected, onload has nothing to scroll to.
					vAllVerses.append("window.onload = function() {/*window.onscroll = scrolling;*/} </script></head><body>"
							+ (aShowDateHeading ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			}
			else
			{
				// Page laid out in horizontally scrolling columns
				if (!vFontName.startsWith("Droid"))
				{
					if (!vFontName.equals(""))
						{vAllVerses.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");}
					else
					{
						vFontName = "DejaVuSans";
						vAllVerses.append("@font-face {font-family: 'DejaVuSans'; src: url('file:///android_asset/fonts/DejaVuSans.png');}");
					}
				}

				// Columns are a third of the page width in two-column mode, and the page width
				// less 10 px otherwise. A 900 px page gives 300 px columns. The leading, main and
				// following blocks always start a new column.
				vAllVerses.append("body, table {color: #" + String.format("%06x", vTextColour)
						+ "; background-color: #" + String.format("%06x", vBackgroundColour)
						+ "; font: " + vTextSize + "px \"" + vFontName + "\", sans-serif; -webkit-column-width: "
						+ (vTwoColumns ? aPageWidth / 3 : aPageWidth - 10)
						+ "px; -webkit-column-gap: 10px; -webkit-transition: -webkit-transform 250ms; "
						+ (normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "")
						+ "; line-height: 1.4} #leading, #main, #following {-webkit-column-break-after: always} a:link {color: #"
						+ String.format("%06x", vVerseNumberColour)
						+ "; text-decoration: none; font-weight: bold;} a:visited {color: #"
						+ String.format("%06x", vVerseNumberColour)
						+ "}  a.verseselector {-webkit-touch-callout: none} span.searchterm {color: #"
						+ String.format("%06x", vSearchHighlightColour) + "}");
				vAllVerses.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");

				switch (vLinkMode)
				{
					case 1:
						vAllVerses.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
						break;

					case 2:
						vAllVerses.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}");
						break;
				}

				vAllVerses.append("</style>");
				vAllVerses.append("<script src='jquery.js'></script>");
				vAllVerses.append("<script src='rangy-core.js'></script>");
				vAllVerses.append("<script src='rangy-serializer.js'></script>");
				vAllVerses.append("<script src='android.selection.js'></script>");
				// State shared by the horizontal handlers. mCurrentOffset holds the column-aligned
				// scroll position.
				vAllVerses.append("<script type=\"text/javascript\">var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null; var mTouchMoved = false;");
				vAllVerses.append("function waitForScrollToStop(aEvent) {if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(findTopVerse, 100);}");
				// The first selector with a non-negative left edge is taken. If that edge is past
				// 100 px, that selector sits in a later column, so the one before it is reported
				// instead.
				vAllVerses.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; try{var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].getBoundingClientRect().left >= 0) {if (vLinkElements[i].getBoundingClientRect().left > 100) {vTopElement = vLinkElements[i - 1]} else {vTopElement = vLinkElements[i]}}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*mNoRefresh = false; window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END findTopVerse*/");
				// Steps mCurrentOffset by one page (half the width less 3 in two-column mode, or
				// the width less 6) until it reaches the current scroll. Stepping backwards allows
				// 8 px of slack. It then scrolls there so the view rests on a column edge. On an
				// 800 px single-column page each step is 794 px.
				vAllVerses.append("function snapToColumn() {try {if (window.pageXOffset != mCurrentOffset) {if (window.pageXOffset > mCurrentOffset - 8) {while (mCurrentOffset < window.pageXOffset) {mCurrentOffset += "
						+ (vTwoColumns ? aPageWidth / 2 - 3.0f : aPageWidth - 6.0f)
						+ ";}} else {while (mCurrentOffset - 8 > window.pageXOffset) {mCurrentOffset -= "
						+ (vTwoColumns ? aPageWidth / 2 - 3.0f : aPageWidth - 6.0f)
						+ ";}} window.scrollTo(mCurrentOffset, 0); findTopVerse();} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END snapToColumn*/");
				// Requests following content once the following block's left edge is within one
				// page, and leading content when the main block is more than 100 px to the right.
				// Both depend on the scroll direction since the last check.
				vAllVerses.append("function checkPrefetch() {try {if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().left; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading'); var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left); if (vFollowingOffset <= "
						+ (vTwoColumns ? aPageWidth / 2 - 3.0f : aPageWidth - 6.0f)
						+ " && window.pageXOffset >= mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} else if ((vMainOffset > 100 || typeof vLeadingDiv == 'undefined') && window.pageXOffset <= mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = mCurrentOffset; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
				vAllVerses.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#"
						+ String.format("%06x", vSelectedVerseNumberColour) + "';} /*END selectVerse*/");
				vAllVerses.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#"
						+ String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerrse*/");
				// Pages backwards while the target's left edge is under 8 px, then forwards while
				// it is over 100 px. Each loop stops when the edge no longer moves, which happens
				// at the end of the content. The starting values 9 and 99 fall outside their loop
				// conditions, so neither can stop a loop on its first test. Unless aStop is set,
				// the host is then told the new top reference.
				vAllVerses.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} if (vElement != null && typeof vElement != 'undefined') {window.onscroll = function () {}; var vElementLastLeft = 9; while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset -= "
						+ (vTwoColumns ? aPageWidth / 2 : aPageWidth)
						+ "; window.scrollTo(mCurrentOffset, 0);} vElementLastLeft = 99; while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset += "
						+ (vTwoColumns ? aPageWidth / 2 : aPageWidth)
						+ "; window.scrollTo(mCurrentOffset, 0);} /*snapToColumn();*/ mCurrentOffset = window.pageXOffset; /*window.onscroll = scrolling;*/} if (aHighlight) {highlightSelection(aReference);} if (!aStop) {window.location='internal://topreference?' + aReference;}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
				vAllVerses.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");

				// Same flash logic as the vertical layout.
				if (aShowDateHeading)
					{vAllVerses.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");}
				else
					{vAllVerses.append("function highlightSelection (aReference) {}");}

				// Same touch-and-fling handling as vertical NavMode 2.
				vAllVerses.append("function checkNoFling() {if (mTimeoutHandle === null) {findTopVerse();}}");
				vAllVerses.append("function onTouchStart(aEvent) {mScrolledAfterTouch = false; if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}");
				vAllVerses.append("function onTouchEnd(aEvent) {if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}}");
				vAllVerses.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
				vAllVerses.append("addEventListener('touchstart', onTouchStart);");
				vAllVerses.append("addEventListener('touchend', onTouchEnd);");
				vAllVerses.append("addEventListener('touchmove', onTouchMove);");
				vAllVerses.append("addEventListener('touchcancel', findTopVerse);");

				// Only a page with a selected verse asks for leading content on load.
				if (aPassage.getVerse() > 0)
				{
					vAllVerses.append("window.onload=function () {/*window.onscroll = scrolling;*/ window.location='internal://prefetch?leading';}</script></head><body>"
							+ (aShowDateHeading ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
				else
				{
					vAllVerses.append("window.onload=function () {/*window.onscroll = scrolling;*/}</script></head><body>"
							+ (aShowDateHeading ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			}
		}

		// Set up database queries
		DevotionalReference vPassage = (DevotionalReference)aPassage;
		// The passage's division, book, chapter and verse become the Content query keys.
		int vDevotional = vPassage.getDivision();
		int vDate = vPassage.getBook();
		int vChapter = vPassage.getChapter();
		int vVerse = vPassage.getVerse();
		int vReading = vPassage.getReading();

		// With several readings per day, the reading number shifts the chapter. Reading 2 of
		// chapter 1 queries chapter 2. The verse loop reverses this with (chapter - 1) % readings
		// + 1.
		final String[] vReadings = getReadings();
		if (vReadings != null && vReadings.length > 1)
			{vChapter = ((vReading - 1) + vChapter);}

		// Convert the year into a position counted from the start year
		String vStartString = normalizeName("DevotionalStartDate");
		// A missing or unparseable start date falls back to now.
		SimpleDateFormat vDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
		Calendar vTemp = Calendar.getInstance();
		Date vStartDate;
		try
		{
			vStartDate = vDateFormat.parse(vStartString);
		}
		catch (Exception e)
		{
			vStartDate = new Date();
		}

		// A division under 2000 is first replaced by the current year. This must come before
		// setTime, while vTemp still holds today.
		if (vDevotional < 2000)
			{vDevotional = vTemp.get(Calendar.YEAR);}
		vTemp.setTime(vStartDate);

		// A start year of 1 pins every passage to position 1. Otherwise, with start year S, a
		// division of S becomes 1 and S + 1 becomes 2.
		if (vTemp.get(Calendar.YEAR) == 1)
			{vDevotional = 1;}
		else
			{vDevotional -= (vTemp.get(Calendar.YEAR) - 1);}

		// Do we need to show the chapter heading?
		if (aShowVerses && aShowDateHeading && aPassage.getChapter() > 0 && isInRange(aPassage))
		{
			// With chapter headings on, an empty span with id "heading-" plus the reference gives
			// the page an anchor before the first verse. Otherwise only a line break is written.
			if (vChapterHeadings)
			{
				String vLink = "<span id=\"heading-" + getBookId() + ":" + vDevotional + ":" + vDate + ":" + vChapter + ":1\"></span>";
				vAllVerses.append(vLink + "<br/>");
			}
			else
			{
				String vLink = "<br/>";
				vAllVerses.append(vLink);
			}
		}

		// Get all the verses
		String[] vParams = { (vDevotional + ""), (vDate + ""), (vChapter + "") };
		// Without the date heading, only the passage's own verse is fetched. Rows with empty text
		// are skipped, and ordering by the key columns keeps verses in sequence.
		Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, VerseName, TRIM(VerseText)"
				+ " FROM Content"
				+ " WHERE Division = ?"
				+ " AND Book = ?"
				+ " AND Chapter = ? "
				+ (aShowDateHeading ? "" : "AND VERSE = " + vVerse)
		    	+ " AND VerseText <> ''"
		    	+ " ORDER BY Division, Book, Chapter, Verse", vParams);

		if (vCursor != null)
		{
			// One reference object is reused for every row and overwritten with each row's keys
			// before it is used. The icon strings persist across rows and are only recomputed when
			// attachments are shown.
			DevotionalReference vReference = new DevotionalReference("Devotional", getBookId());
			String vBookmarkImage = "", vNoteImage = "";

			// Stops early once isAllowed reports true for the filter key. The method then returns
			// null.
			while (vCursor.moveToNext() && !isAllowed(aFilterKey))
			{
				String vText = vCursor.getString(5);

				// Check for a heading
				String vHeading = "";
				// Text between the first and last % becomes a bold heading, and the text after the
				// last % is kept as the verse. In the heading the first | is dropped and the
				// second becomes a line break: "%|Title|%Text" gives a heading of Title plus a
				// break. A leading break is added only when the passage's verse is past 1.
				int vPosition = vText.indexOf("%");
				if (vPosition >= 0)
				{
					if (aShowVerses && aShowDateHeading)
					{
						vHeading = (aPassage.getVerse() > 1 ? "<br/>" : "") + "<b>" + vText.substring(vPosition + 1, vText.lastIndexOf("%")).trim() + "</b><br/>";
						vHeading = vHeading.replaceFirst("[|]", "").replaceFirst("[|]", "</br>");
					}
					vText = vText.substring(vText.lastIndexOf("%") + 1).trim();
				}

				// Check for sub-headings
				String vSubHeading = "";
				vPosition = vText.indexOf("#");
				// A sub-heading needs two distinct # marks. Only the text after the last # stays
				// as verse text.
				if (vPosition >= 0 && vText.lastIndexOf("#") != vPosition)
				{
					if (aShowVerses && aShowDateHeading)
						{vSubHeading = (aPassage.getVerse() > 1 ? "<br/>" : "") + vText.substring(vPosition, vText.lastIndexOf("#")).trim() + "<br/>";}
					vText = vText.substring(vText.lastIndexOf("#") + 1).trim();
				}

				// Check for paragraph markers
				if (vText.trim().startsWith("$"))
					{vText = vText.trim().substring(1);}
				// The verse is held in a builder so link tokens can be rewritten in place. Each
				// loop below searches again from the start until no token of its kind remains.
				StringBuilder vVerseBuilder = new StringBuilder(vText);

				// A [link:] token is split on commas. With six fields the fifth is the target and
				// the sixth the label; with seven or more they are the sixth and seventh. The
				// label's last character is dropped. "[link:1,2,3,4,5,Label!]" shows "Label" and
				// sends 1:2:3:4:5:5 plus the tap position. A token with fewer than six fields is
				// removed.
				int vFirstLinkPos = vVerseBuilder.indexOf("[link:");
				while (vFirstLinkPos >= 0)
				{
					int vEndLinkPos = vVerseBuilder.indexOf("]", vFirstLinkPos);
					String[] vLinkItems = vVerseBuilder.substring(vFirstLinkPos, vEndLinkPos).split(",");
					if (vLinkItems.length > 5)
					{
						// When aMakeLinks is false only the label text replaces the token, so no
						// tappable span is produced.
						final String vLinkText = (vLinkItems.length > 6 ?vLinkItems[5] :vLinkItems[4]);
						String vLinkLabel = (vLinkItems.length > 6 ?vLinkItems[6] :vLinkItems[5]);
						if (aMakeLinks)
							{vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + "<span class=\"link\" onclick=\"window.location='internal://crossreference?'"
								+ " + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&"
								+ vLinkItems[0].substring(6) + ":" + vLinkItems[1] + ":" + vLinkItems[2] + ":" + vLinkItems[3] + ":" + vLinkItems[4] + ":" + vLinkText + "'\">"
				    			+ vLinkLabel.substring(0, vLinkLabel.length() - 1) + "</span>" + vVerseBuilder.substring(vEndLinkPos + 1));}
						else
							{vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + vLinkLabel.substring(0, vLinkLabel.length() - 1) + vVerseBuilder.substring(vEndLinkPos + 1));}
					}
					else
						{vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + vVerseBuilder.substring(vEndLinkPos + 1));}

					vFirstLinkPos = vVerseBuilder.indexOf("[link:");
				}

				// A [notelink:] token uses fields one to five for the study-note URL, with the
				// fifth written twice. It shows the sixth field minus its last character.
				vFirstLinkPos = vVerseBuilder.indexOf("[notelink:");
				while (vFirstLinkPos >= 0)
				{
					int vEndLinkPos = vVerseBuilder.indexOf("]", vFirstLinkPos);
					String[] vLinkItems = vVerseBuilder.substring(vFirstLinkPos, vEndLinkPos).split(",");
					if (vLinkItems.length > 0)
					{
						if (aMakeLinks)
							{vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + "<span class=\"link\" onclick=\"window.location='internal://studynoteclick?'"
								+ " + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&"
								+ vLinkItems[0].substring(10) + ":" + vLinkItems[1] + ":" + vLinkItems[2] + ":" + vLinkItems[3] + ":" + vLinkItems[4] + ":" + vLinkItems[4] + "'\">"
					    		+ vLinkItems[5].substring(0, vLinkItems[5].length() - 1) + "</span>" + vVerseBuilder.substring(vEndLinkPos + 1));}
						else
							{vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + vLinkItems[5].substring(0, vLinkItems[5].length() - 1) + vVerseBuilder.substring(vEndLinkPos + 1));}
					}

					vFirstLinkPos = vVerseBuilder.indexOf("[notelink:");
				}

				// A [summarylink:] token always becomes a tappable span, even when aMakeLinks is
				// false. It opens the book summary for fields two and three at chapter 1, labelled
				// with the seventh field minus its last character.
				vFirstLinkPos = vVerseBuilder.indexOf("[summarylink:");
				while (vFirstLinkPos >= 0)
				{
					int vEndLinkPos = vVerseBuilder.indexOf("]", vFirstLinkPos);
					String[] vLinkItems = vVerseBuilder.substring(vFirstLinkPos, vEndLinkPos).split(",");
					if (vLinkItems.length > 0)
					{
						vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + "<span class=\"link\" onclick=\"window.location='internal://booksummary?'"
							+ " + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&"
							+ vLinkItems[1] + ":" + vLinkItems[2] + ":1" + "'\">"
					    	+ vLinkItems[6].substring(0, vLinkItems[6].length() - 1) + "</span>" + vVerseBuilder.substring(++vEndLinkPos));
					}

					vFirstLinkPos = vVerseBuilder.indexOf("[summarylink:");
				}

				// A [url:] token's first field, after the "[url:" prefix, is the page opened on
				// tap. The second field, when present, is the visible text.
				vFirstLinkPos = vVerseBuilder.indexOf("[url:");
				while (vFirstLinkPos >= 0)
				{
					int vEndLinkPos = vVerseBuilder.indexOf("]", vFirstLinkPos);
					String[] vLinkItems = vVerseBuilder.substring(vFirstLinkPos, vEndLinkPos).split(",");
					if (vLinkItems.length > 0)
					{
						String vLink = null;
						if (vLinkItems.length > 1)
							{vLink = vLinkItems[1];}
						else
							{vLink = vLinkItems[0];}

						if (aMakeLinks)
							{vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + "<span class=\"link\" onclick=\"window.location='"
					    		+ vLinkItems[0].substring(5) + "'\">"
					    		+ vLink + "</span>" + vVerseBuilder.substring(vEndLinkPos + 1));}
						else
							{vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vFirstLinkPos) + vLink + vVerseBuilder.substring(vEndLinkPos + 1));}
					}

					vFirstLinkPos = vVerseBuilder.indexOf("[url:");
				}

				vText = vVerseBuilder.toString();
				vVerseBuilder.setLength(0);

				// The verse-level markup (reference, icons, highlights, word spans and the verse
				// span) is added only when verses are shown.
				if (aShowVerses)
				{
					vReference.setDivision(vCursor.getInt(0));
					vReference.setBook(vCursor.getInt(1));
					vReference.setChapter(vCursor.getInt(2));
					vReference.setVerse(vCursor.getInt(3));
					// The reading is derived from the stored chapter. With two readings, chapter 3
					// gives (2 % 2) + 1 = reading 1.
					vReference.setReading((vCursor.getInt(2) - 1) % vReadings.length + 1);
					if (vShowAttachments)
					{
						// Use light icons on dark backgrounds
						float vHsv[] = new float[3];
						// An HSV value under 0.5 counts as a dark background and selects the white
						// icons. A background of 0x202020 has a value of about 0.13.
						Color.colorToHSV(vBackgroundColour, vHsv);
						// The bookmark icon's tap URL uses the passage's division, book and
						// chapter with this row's verse. It appears only when the personal data
						// store has bookmarks for the verse.
						if (PersonalDataStore.getInstance().getBookmarksByReference(vReference).length > 0)
						{
							if (vHsv[2] < 0.5f)
								{vBookmarkImage = "<img src=\"bookmark_white.png\" style=\"height: " + vTextSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?"
						    		+ getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vReference.getVerse()
						    		+ "'\"" +"/>";}
							else
								{vBookmarkImage = "<img src=\"bookmark.png\" style=\"height: " + vTextSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?"
						    		+ getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vReference.getVerse()
						    		+ "'\"" +"/>";}
						}
						else
							{vBookmarkImage = "";}

						// The margin-note icon follows the same rules as the bookmark icon.
						if (PersonalDataStore.getInstance().getMarginNotesByReference(vReference).length > 0)
						{
							if (vHsv[2] < 0.5f)
								{vNoteImage = "<img src=\"note_white.png\" style=\"height: " + vTextSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?"
						    		+ getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vReference.getVerse()
						    		+ "'\"" +"/>";}
							else
								{vNoteImage = "<img src=\"note.png\" style=\"height: " + vTextSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?"
						    		+ getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vReference.getVerse()
						    		+ "'\"" +"/>";}
						}
						else
							{vNoteImage = "";}
					}

					String vVerseStart = "", vVerseStop = "";

					SparseArray<Highlight> vHighlights = null;
					SparseArray<Underline> vUnderlines = null;
					Category vBackgroundHighlight = null;

					// Highlight and underline data is loaded only when it is shown. The code reads
					// these variables only inside later vShowHighlights checks.
					if (vShowHighlights)
					{
						vHighlights = PersonalDataStore.getInstance().getHighlights(vReference);
						vUnderlines = PersonalDataStore.getInstance().getUnderlines(vReference);
						vBackgroundHighlight = PersonalDataStore.getInstance().getCategoryForReference(vReference);
					}

					// Link mode 0 leaves the verse unsplit. It also skips the verse-level and
					// per-word highlights, because they are all built inside this block.
					if (vLinkMode != 0)
					{
						ArrayList<String> vVerseArray = new ArrayList<String>();
						vVerseArray.addAll(Arrays.asList(vText.split(" ")));
						if (vShowHighlights)
						{
							if (vBackgroundHighlight != null)
							{
								// A category colour has its alpha removed before its channels are
								// used. Opaque 0xFF336699 is -13408615 as an int; subtracting
								// 0xff000000 (-16777216) gives 3368601, which is 0x336699.
								int vColourInt = vBackgroundHighlight.getColour();

								// Correct for signedness of int
								if (vColourInt > 0xffffff || vColourInt < 0)
									{vColourInt -= 0xff000000;}

								vVerseStart += "<span style=\"background-color: rgba("
										+ Color.red(vColourInt)
										+ "," + Color.green(vColourInt)
										+ "," + Color.blue(vColourInt)
										+ ",0.6);\">";
								vVerseStop += "</span>";
							}
							else
								{vVerseStart = ""; vVerseStop = "";}

							// Entry 0 covers the whole verse
							Highlight vHighlight = vHighlights.get(0);
							// A verse-level highlight overwrites the category background, while an
							// underline is appended so the two spans nest. The value from getVerse
							// is used as the colour.
							if (vHighlight != null)
							{
								int vColour = vHighlight.getVerse();
								vVerseStart = "<span style=\"background-color: rgba("
										+ Color.red(vColour)
										+ "," + Color.green(vColour)
										+ "," + Color.blue(vColour)
										+ ",0.6);\">";
								vVerseStop = "</span>";
							}

							// The underline span opens after the background span and closes before
							// it, keeping the HTML nested.
							Underline vUnderline = vUnderlines.get(0);
							if (vUnderline != null)
							{
								int vColour = vUnderline.getVerse();
								vVerseStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba("
										+ Color.red(vColour)
										+ "," + Color.green(vColour)
										+ "," + Color.blue(vColour)
										+ ",0.6);\">";
								vVerseStop += "</span>";
							}
						}
						else
							{vVerseStart = ""; vVerseStop = "";}

						// Both modes wrap each word in a span with id "word" plus its 1-based
						// position. Highlight entries for index N apply to that word. The modes
						// differ only in how a word is cleaned before keyword matching.
						switch (vLinkMode)
						{
						case 1:
							// vIsSpan is true while the loop is inside markup added by the link
							// rewriting. A word ending "<span" starts such markup, because "<span
							// class=..." splits there. Words are then left untouched until one
							// contains "</span>" without itself ending in "<span", so generated
							// tags stay intact.
							boolean vIsSpan = false;
							for (int i = 0; i < vVerseArray.size() && !isAllowed(aFilterKey); i++)
							{
								vVerseArray.set(i, vVerseArray.get(i).trim());

								String startItalicTags = "";
								String endItalicTags = "";

								// Word numbering still advances inside link markup, so word
								// indices count every space-separated token.
								if (!vIsSpan)
									{vIsSpan = vVerseArray.get(i).endsWith("<span");}

								if (!vIsSpan)
								{
									String vWordStart = "", vWordStop = "";

									if (vShowHighlights)
									{
										// Highlight and underline indices start at 1 for words,
										// since entry 0 belongs to the whole verse.
										Highlight vWordHighlight = vHighlights.get(i + 1);
										if (vWordHighlight != null)
										{
											int vColour = vWordHighlight.getVerse();
											vWordStart = "<span style=\"background-color: rgba("
													+ Color.red(vColour)
													+ "," + Color.green(vColour)
													+ "," + Color.blue(vColour)
													+ ",0.6);\">";
											vWordStop = "</span>";
										}

										Underline vWordUnderline = vUnderlines.get(i + 1);
										if (vWordUnderline != null)
										{
											int vColour = vWordUnderline.getVerse();
											vWordStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba("
													+ Color.red(vColour)
													+ "," + Color.green(vColour)
													+ "," + Color.blue(vColour)
													+ ",0.6);\">";
											vWordStop = "</span>" + vWordStop;
										}
									}

									// A word counts as a search term if it equals the whole
									// keyword list or is its first, a middle or its last
									// space-separated entry. With keywords "GRACE PEACE", the word
									// "peace," becomes "PEACE" and matches the last entry.
									String vWordForIndex = vVerseArray.get(i).trim();

									if (!vIsCaseSensitive)
										{vWordForIndex = vWordForIndex.toUpperCase(Locale.ENGLISH);}

									vWordForIndex = vWordForIndex.replaceAll("[\\W]", "");
									// Non-word characters are removed before the comparison, so
									// punctuation attached to a word does not stop a match.
									if (aEncodedKeywords != null && (aEncodedKeywords.equals(vWordForIndex)
											|| aEncodedKeywords.startsWith(vWordForIndex + " ")
											|| aEncodedKeywords.indexOf(" " + vWordForIndex + " ") >= 0
											|| aEncodedKeywords.endsWith(" " + vWordForIndex)))
									{
										vWordStart = "<span class=\"searchterm\">" + vWordStart;
										vWordStop += "</span>";
									}

									// An opening or closing brace in a word marks an italic run.
									// The brace is removed and the word's span is wrapped in <i>
									// or </i>.
									if (vVerseArray.get(i).indexOf("{") >= 0)
									{
										startItalicTags = "<i>";
										vVerseArray.set(i, vVerseArray.get(i).replaceAll("[{]", ""));
									}

									if (vVerseArray.get(i).indexOf("}") >= 0)
									{
										endItalicTags = "</i>";
										vVerseArray.set(i, vVerseArray.get(i).replaceAll("[}]", ""));
									}

									// The search-term span is outermost, then the highlight and
									// underline spans, with the cleaned word in the middle.
									vVerseArray.set(i, startItalicTags + "<span id=\"word" + (i + 1) + "\">" + vWordStart + vVerseArray.get(i).trim() + vWordStop + "</span>" + endItalicTags);
								}

								if (vIsSpan && vVerseArray.get(i).indexOf("</span>") >= 0 && !vVerseArray.get(i).endsWith("<span"))
									{vIsSpan = false;}
							}
							break;

						case 2:
							vIsSpan = false;
							for (int i = 0; i < vVerseArray.size() && !isAllowed(aFilterKey); i++)
							{
								vVerseArray.set(i, vVerseArray.get(i).trim());

								String startItalicTags = "";
								String endItalicTags = "";

								if (!vIsSpan)
									{vIsSpan = vVerseArray.get(i).endsWith("<span");}

								if (!vIsSpan)
								{
									String vWordStart = "", vWordStop = "";

									if (vShowHighlights)
									{
										Highlight vWordHighlight = vHighlights.get(i + 1);
										if (vWordHighlight != null)
										{
											int vColour = vWordHighlight.getVerse();
											vWordStart = "<span style=\"background-color: rgba("
													+ Color.red(vColour)
													+ "," + Color.green(vColour)
													+ "," + Color.blue(vColour)
													+ ",0.6);\">";
											vWordStop = "</span>";
										}

										Underline vWordUnderline = vUnderlines.get(i + 1);
										if (vWordUnderline != null)
										{
											int vColour = vWordUnderline.getVerse();
											vWordStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba("
													+ Color.red(vColour)
													+ "," + Color.green(vColour)
													+ "," + Color.blue(vColour)
													+ ",0.6);\">";
											vWordStop = "</span>" + vWordStop;
										}
									}

									// Leading and trailing punctuation is removed here before the
									// non-word pass, the only step this mode adds.
									String vWordForIndex = vVerseArray.get(i).replaceAll("^[!\"%'(),-./:;?[\\\\]{}]", "").replaceAll("[!\"%'(),-./:;?[\\\\]{}]$", "");

									if (!vIsCaseSensitive)
										{vWordForIndex = vWordForIndex.toUpperCase(Locale.ENGLISH);}

									vWordForIndex = vWordForIndex.replaceAll("[\\W]", "");
									if (aEncodedKeywords != null && (aEncodedKeywords.equals(vWordForIndex)
											|| aEncodedKeywords.startsWith(vWordForIndex + " ")
											|| aEncodedKeywords.indexOf(" " + vWordForIndex + " ") >= 0
											|| aEncodedKeywords.endsWith(" " + vWordForIndex)))
									{
										vWordStart = "<span class=\"searchterm\">" + vWordStart;
										vWordStop += "</span>";
									}

									if (vVerseArray.get(i).indexOf("{") >= 0)
									{
										startItalicTags = "<i>";
										vVerseArray.set(i, vVerseArray.get(i).replaceAll("[{]", ""));
									}

									if (vVerseArray.get(i).indexOf("}") >= 0)
									{
										endItalicTags = "</i>";
										vVerseArray.set(i, vVerseArray.get(i).replaceAll("[}]", ""));
									}

									vVerseArray.set(i, startItalicTags + "<span id=\"word" + (i + 1) + "\">" + vWordStart + vVerseArray.get(i).trim() + vWordStop + "</span>" + endItalicTags);
								}

								if (vIsSpan && vVerseArray.get(i).indexOf("</span>") >= 0 && !vVerseArray.get(i).endsWith("<span"))
									{vIsSpan = false;}
							}
							break;
						}

						// Words are joined with single spaces, leaving one trailing space at the
						// end of the verse.
						StringBuilder vWordBuilder = new StringBuilder();
						for (String vWord : vVerseArray)
						{
							vWordBuilder.append(vWord);
							vWordBuilder.append(" ");
						}
						vText = vWordBuilder.toString();
					}

					// The verse span's id, bookId:division:book:chapter:verse, is what
					// highlightSelection and scrollToReferenceSafely look up.
					vText = "<span class=\"versespan\" id=\"" + getBookId() + ":" + vReference.getDivision() + ":" + vReference.getBook()
							+ ":" + vReference.getChapter() + ":" + vReference.getVerse() + "\">"
					    	+ vVerseStart + vText + vVerseStop + "</span>";
				}

				// Remove unwanted symbols from the verse
				vText = vText.replaceAll("[|]", "").replaceAll("<tr_", "<tr ").replaceAll("<td_", "<td ");

				// Check for image links
				int vImageStart = vText.indexOf("[img:");
				// Image tokens are resolved against the book folder. The first path tries the
				// token text with its last five characters dropped; if no file exists there, a
				// dot-prefixed name built from the full token is used. The image is centred and
				// opens an image view when tapped.
				while (vImageStart >= 0)
				{
					int vImageStop = vText.indexOf("]", vImageStart);
					String vFileName = vBookPath + File.separator + vText.substring(vImageStart + 5, vImageStop - 5);

					if (!new File(vFileName).exists())
						{vFileName = vBookPath + File.separator + "." + vText.substring(vImageStart + 5, vImageStop);}

					vText = vText.substring(0, vImageStart) + "<center><img src=\"file://" + vFileName + "\"/ style=\"max-width: 80%%; max-height: 80%%; -webkit-column-break-inside: avoid\" onclick=\"window.location='internal://imageview?"
				    	+ vFileName + "'\"" + ">" + "</center><br/>" + vText.substring(vImageStop + 1);

					vImageStart = vText.indexOf("[img:");
				}

				// Headings come before the anchor, so a jump to the verse lands below its heading.
				vAllVerses.append(vHeading);
				vAllVerses.append(vSubHeading);
				// Each verse gets a named anchor, any bookmark or note icons, and a verseselector
				// link. The link's href ends with the reading number, and its query part is what
				// findTopVerse reports to the host.
				if (aShowVerses)
					{vAllVerses.append("<a name=\"" + getBookId() + ":" + vReference.getDivision() + ":" + vReference.getBook()
							+ ":" + vReference.getChapter() + ":" + vReference.getVerse() + "\"/>"
							+ vBookmarkImage + vNoteImage
					    	+ "<a id=\"verseselector:" + getBookId() + ":" + vReference.getDivision() + ":" + vReference.getBook()
					    	+ ":" + vReference.getChapter() + ":" + vReference.getVerse() + "\""
					    	+ " class=\"verseselector\""
					    	+ " href=\"internal://verseclick?" + getBookId() + ":" + vReference.getDivision() + ":" + vReference.getBook()
					    	+ ":" + vReference.getChapter() + ":" + vReference.getVerse() + ":" + vReference.getReading() + "\">" + "&nbsp;" + " </a>");}
				vAllVerses.append(vText);

				if (aShowVerses)
				{
					// Paragraph mode separates verses with a space so they flow together.
					// Otherwise each verse ends its own paragraph.
					if (vParagraphMode)
						{vAllVerses.append("&nbsp;");}
					else
						{vAllVerses.append("<p/>");}
				}
				aPassage.getVerse();
			}

			// Close the cursor
			vCursor.close();
		}

		// The main div is closed only when it was opened, which happens when the date heading is
		// shown.
		if (aOutput)
		{
			if (aShowDateHeading)
				{vAllVerses.append("</div>");}
			vAllVerses.append("</body></html>");
		}

		vAllVerses.toString();
		String vAllVerseString = "";
		// Text-only output drops braces and pipes and turns certain character sequences into the
		// plain capitals shown. Verse output instead wraps those sequences and <sc> tags in
		// smaller-font spans, restores underscored colspan attributes, and turns each | into a
		// line break.
		if (!aShowVerses)
		{
			vAllVerseString = vAllVerses.toString().replaceAll("[{]", "").replaceAll("[}]", "")
					.replaceAll("\u1d0f\u0280\u1d05", "ORD").replaceAll("\u1d0f\u1d05", "OD").replaceAll("\u0299.\u1d04.", "B.C.").replaceAll("\u1d00.\u1d05.", "A.D.")
			.replaceAll("[|]", "");
		}
		else
		{
			vAllVerseString = vAllVerses.toString().replaceAll("\u029f\u1d0f\u0280\u1d05", "L<span style=\"font-size: smaller;\">ORD</span>").replaceAll("\u1d0f\u0280\u1d05", "<span style=\"font-size: smaller;\">ORD</span>").replaceAll("\u1d0f\u1d05", "<span style=\"font-size: smaller;\">OD</span>").replaceAll("\u0299.\u1d04.", "<span style=\"font-size: smaller;\">B.C.</span>").replaceAll("\u1d00.\u1d05.", "<span style=\"font-size: smaller;\">A.D.</span>")
				.replace("<sc>", "<span style=\"font-size: smaller;\">").replace("</sc>", "</span>")
				.replace("<th_colspan", "<th colspan").replace("<td_colspan", "<td colspan")
				.replace("|", "<br/>");
		}

		// A key that became allowed during rendering discards the page. Otherwise the filter
		// registered at the start is removed.
		if (isAllowed(aFilterKey))
			{vAllVerseString = null;}
		else
			{removeFilter(aFilterKey);}

		return vAllVerseString;
	}

	/**
	 * Returns the full names of the books assigned to a section through SectionBooks. The array is
	 * empty when the section has none.
	 */
	@Override
	public String[] getBookNamesInSection(int aSection)
	{
		List<String> vBookNames = new ArrayList<String>();

		// Get a list of the books in this section
		String[] vParams = { (aSection + "") };
		// The query has no ORDER BY, so book order is whatever SQLite returns.
		Cursor vCursor = getDatabase().rawQuery("SELECT bn.Name"
				+ " FROM BookNames bn"
				+ " INNER JOIN SectionBooks sb"
				+ " ON sb.Division = bn.Division"
				+ " AND sb.Book = bn.Book"
				+ " WHERE Section = ?", vParams);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
				{vBookNames.add(vCursor.getString(0));}

			vCursor.close();
		}

		return vBookNames.toArray(new String[0]);
	}

	/**
	 * Returns the division's name, or null when there is no row.
	 */
	@Override
	public String getDivisionName(int aDivision)
	{
		// Get the name of the division
		String vDivisionName = null;
		String[] vParams = { (aDivision + "") };
		Cursor vCursor = getDatabase().rawQuery("SELECT Name"
	    	+ " FROM DivisionNames"
	    	+ " WHERE Division = ?", vParams);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vDivisionName = vCursor.getString(0);}

			vCursor.close();
		}

		return vDivisionName;
	}

	/**
	 * Builds tokens of the form year:month:day:reading, each ending in a comma, and appends them
	 * to the ReadingsVisited property. A period of 1 marks the single day; any other period marks
	 * seven consecutive days.
	 */
	public void markReadingVisited(int aReading, int aDay, int aMonth, int aYear)
	{
		String vReadingToken = "";
		Date vStartDate = getStartDate();
		Calendar vTemp = Calendar.getInstance();
		vTemp.setTime(vStartDate);
		// A year under 2000 is a position from the start year: with start year S, position 1 is S
		// and position 2 is S + 1.
		if (aYear < 2000)
			{aYear = vTemp.get(Calendar.YEAR) + aYear - 1;}
		// Integer.parseInt throws NumberFormatException if DevotionalPeriod is missing or not a
		// whole number.
		int vPlanCycle = Integer.parseInt(normalizeName("DevotionalPeriod"));
		// With two readings per day, a day of 3 becomes (2 + 3) / 2 = 2 through integer division.
		if (getReadings().length > 1)
			{aDay = (getReadings().length + aDay) / getReadings().length;}

		// Get a list of visited readings
		String vVisitedList = normalizeName("ReadingsVisited");

		// Calendar months count from 0, which is why the weekly branch subtracts 1 when setting
		// the month and adds 1 when writing tokens.
		if (vPlanCycle == 1)
		{
			vReadingToken = aYear + ":" + aMonth + ":" + aDay + ":" + aReading + ",";
		}
		else
		{
			// Mark every day of the week containing this day
			int vStartDNum = vTemp.get(Calendar.DAY_OF_WEEK);
			// vStartDNum was read while vTemp still held the start date. Only then is vTemp moved
			// to the given day.
			vTemp.set(Calendar.YEAR, aYear);
			vTemp.set(Calendar.MONTH, aMonth - 1);
			vTemp.set(Calendar.DATE, aDay);
			int vNum = vTemp.get(Calendar.DAY_OF_WEEK);

			// Steps back to the most recent day on the start date's weekday. With start weekday 2,
			// a day on weekday 5 steps back 3 days; one on weekday 1 counts as 8 and steps back 6.
			// The loop then writes that day and the six days after it.
			int vStartI = vNum < vStartDNum ? vNum + 7 : vNum;
			vTemp.add(Calendar.DATE, (vStartI - vStartDNum) * -1);
			for (int i = 1; i <= 7; i++)
			{
				vReadingToken += vTemp.get(Calendar.YEAR) + ":" + (vTemp.get(Calendar.MONTH) + 1) + ":" + vTemp.get(Calendar.DATE) + ":" + aReading + ",";
				vTemp.add(Calendar.DATE, 1);
			}
		}

		// Check to see whether this reading needs to be added to the list
		if (vVisitedList == null)
			getDatabase().execSQL("INSERT INTO Definition (Property, Value) VALUES ('ReadingsVisited', '" + vReadingToken + "')");
		else if (vVisitedList.indexOf(vReadingToken) == -1)
		{
			// The tokens are appended only if their exact text is not already present in the list.
			// When the property row does not exist yet, it is inserted instead.
			vVisitedList += vReadingToken;
			getDatabase().execSQL("UPDATE Definition SET Value =  '" + vVisitedList + "' WHERE Property = 'ReadingsVisited'");
		}

		// Observers reload after the write, so their view of visited readings stays current.
		if (updateListener != null)
			{updateListener.refresh();}
	}

	/**
	 * Formats a devotional reference as a long English date, plus the reading name in parentheses
	 * when the book has more than one reading. Other passage types use their toString.
	 */
	@Override
	public String formatReference(Passage aPassage)
	{
		String vReference = "";

		if (aPassage instanceof DevotionalReference)
		{
			final DateFormat vDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
			final String[] vReadings = getReadings();
			final Date vDate = ((DevotionalReference)aPassage).getDate();
			// Readings are numbered from 1: with "Morning,Evening", reading 2 adds " (Evening)".
			vReference = vDateFormat.format(vDate) + (vReadings != null && vReadings.length != 1 ? " (" + vReadings[((DevotionalReference)aPassage).getReading() - 1] + ")" : "");
		}
		else
			{vReference = aPassage.toString();}

		return vReference;
	}

	/**
	 * Returns the passage unchanged.
	 */
	@Override
	public Passage resolvePassage(Passage aPassage)
	{
		return aPassage;
	}

	/**
	 * Acts as the key-value lookup for the whole class. It returns the Value stored for the
	 * Definition property, or null when there is none.
	 */
	@Override
	public String normalizeName(String aName)
	{
		String vNormalizedName = null;
		String[] vParams = { aName };
		Cursor vCursor = getDatabase().rawQuery("SELECT Value"
	    	+ " FROM Definition"
	    	+ " WHERE Property = ?", vParams);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vNormalizedName = vCursor.getString(0);}

			vCursor.close();
		}

		return vNormalizedName;
	}

	/**
	 * Returns the passage unchanged.
	 */
	@Override
	public Passage getLastPassage(Passage aPassage)
	{
		return aPassage;
	}

	/**
	 * Unlike the search's prefix matching, a book name or short name must match exactly. On a
	 * match it sets the division and book on the current passage object with chapter and verse 1
	 * and returns it; otherwise it returns null.
	 */
	@Override
	public Passage parsePassage(String aReference)
	{
		// The object returned here is the one the setters below change.
		Passage vPassage = getCurrentPassage();
		String[] vParams = { aReference.replaceAll("[']", "''"), aReference.replaceAll("[']", "''") };
		Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book"
				+ " FROM BookNames"
				+ " WHERE Name = ? OR ShortName = ?", vParams);
		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vPassage.setDivision(vCursor.getInt(0));
				vPassage.setBook(vCursor.getInt(1));
				vPassage.setChapter(1);
				vPassage.setVerse(1);
			}
			else
				{vPassage = null;}

			vCursor.close();
		}
		else
			{vPassage = null;}

		return vPassage;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public int[] getVerseCounts()
	{
		return null;
	}

	/**
	 * Rows come back in SQLite's order. The search takes each name's position plus one as its
	 * section number.
	 */
	@Override
	public String[] getSectionNames()
	{
		List<String> vSectionNames = new ArrayList<String>();

		Cursor vCursor = getDatabase().rawQuery("SELECT Name"
		    	+ " FROM SectionNames", null);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
				{vSectionNames.add(vCursor.getString(0));}

			vCursor.close();
		}

		return vSectionNames.toArray(new String[0]);
	}

	/**
	 * Division names in table order. The search takes a title's position plus one as its division
	 * number.
	 */
	@Override
	public String[] getTitles()
	{
		List<String> vTitles = new ArrayList<String>();

		Cursor vCursor = getDatabase().rawQuery("SELECT Name"
		    	+ " FROM DivisionNames", null);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
				{vTitles.add(vCursor.getString(0));}

			vCursor.close();
		}

		return vTitles.toArray(new String[0]);
	}

	/**
	 * Returns the highest division number in Content, not the number of distinct divisions.
	 */
	@Override
	public int getDivisionCount()
	{
		// Get the highest division number
		int vDivisionCount = 0;

		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Division)"
	    	+ " FROM Content", null);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vDivisionCount = vCursor.getInt(0);}

			vCursor.close();
		}

		return vDivisionCount;
	}

	/**
	 * Checks the passage's date against DevotionalStartDate and DevotionalEndDate. It returns
	 * false when the database is not open, when the date falls outside the range, or when anything
	 * throws, including a passage that is not a DevotionalReference.
	 */
	@Override
	public boolean isInRange(Passage aPassage)
	{
		// The result starts as true, so a book with neither date set treats every date as in
		// range.
		boolean vIsInRange = true;
		ensureOpen();

		try
		{
			// Ensure that the database is ready
			if (isDatabaseOpen())
			{
				// Get the selected date
				Date vSelectedDate = ((DevotionalReference)aPassage).getDate();

				// Get the start and end dates
				String vStartString = normalizeName("DevotionalStartDate");
				SimpleDateFormat vDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
				Date vStartDate;
				try
				{
					vStartDate = vDateFormat.parse(vStartString);
				}
				catch (Exception e)
				{
					vStartDate = new Date();
				}

				String vEndString = normalizeName("DevotionalEndDate");
				Date vEndDate;
				try
				{
					vEndDate = vDateFormat.parse(vEndString);
				}
				catch (Exception e)
				{
					vEndDate = new Date();
				}

				// Check to see if the reading is in range
				if ((vStartString != null && !vStartString.startsWith("0000")) || (vEndString != null && !vEndString.startsWith("0000")))
				{
					// The range is applied only when at least one bound is present and does not
					// start with "0000". A bound that fails to parse counts as now, so a missing
					// end date means dates after now are out of range.
					if (vSelectedDate.before(vStartDate) || vSelectedDate.after(vEndDate))
						{vIsInRange = false;}
				}
			}
			else
				{vIsInRange = false;}
		}
		catch (Exception e)
		{
			// Any exception, including a ClassCastException from a different passage type, reports
			// the passage as out of range.
			vIsInRange = false;
		}

		return vIsInRange;
	}

	/**
	 * Returns the highest book number stored in the division, not a count of rows.
	 */
	@Override
	public int getBookCount(int aDivision)
	{
		// Get the number of books in this division
		int vBookCount = 0;
		String[] vParams = { (aDivision + "") };

		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Book)"
	    	+ " FROM Content"
	    	+ " WHERE Division = ?", vParams);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vBookCount = vCursor.getInt(0);}

			vCursor.close();
		}

		return vBookCount;
	}

	/**
	 * Returns the highest chapter number stored for the book, so gaps are not detected.
	 */
	@Override
	public int getChapterCount(int aDivision, int aBook)
	{
		// Get the number of chapters in this book
		int vChapterCount = 0;
		String[] vParams = { (aDivision + ""), (aBook + "") };

		Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Chapter)"
	    	+ " FROM Content"
	    	+ " WHERE Division = ?"
	    	+ " AND Book = ?", vParams);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vChapterCount = vCursor.getInt(0);}

			vCursor.close();
		}

		return vChapterCount;
	}

	/**
	 * Returns the book's short name, or null when there is no row.
	 */
	@Override
	public String getBookShortName(int aDivision, int aBook)
	{
		// Get the short name of the book
		String vBookName = null;
		String[] vParams = { (aDivision + ""), (aBook + "") };
		Cursor vCursor = getDatabase().rawQuery("SELECT ShortName"
	    	+ " FROM BookNames"
	    	+ " WHERE Division = ?"
	    	+ " AND Book = ?", vParams);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
				{vBookName = vCursor.getString(0);}

			vCursor.close();
		}

		return vBookName;
	}

	/**
	 * Sets the readings-per-day count on the reference before storing it, and moves a division
	 * that is below the start year onto the calendar. Passages of any other type are logged and
	 * the current passage is left unchanged.
	 */
	@Override
	public void setCurrentPassage(Passage aPassage)
	{
		if (aPassage instanceof DevotionalReference)
		{
			((DevotionalReference)aPassage).setReadingsPerDay(getReadings().length);

			// Make sure that the year is OK
			String vStartString = normalizeName("DevotionalStartDate");
			SimpleDateFormat vDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
			Calendar vTemp = Calendar.getInstance();
			Date vStartDate;
			try
			{
				vStartDate = vDateFormat.parse(vStartString);
			}
			catch (Exception e)
			{
				vStartDate = new Date();
			}
			vTemp.setTime(vStartDate);
			// With start year S, a division of 3 becomes S + 2. A division at or past S is kept as
			// a real year.
			if (aPassage.getDivision() < vTemp.get(Calendar.YEAR))
			{
				aPassage.setDivision(vTemp.get(Calendar.YEAR) + (aPassage.getDivision() - 1));
			}

			super.setCurrentPassage(aPassage);
		}
		else
			{Log.e("Devotional", "Wrong reference type: " + aPassage.getClass().getName());}
	}

	/**
	 * Replaces any earlier listener; only one is notified at a time.
	 */
	public void setUpdateListener(Refreshable aUpdateListener)
	{
		updateListener = aUpdateListener;
	}

	/**
	 * Splits DevotionalReadings on commas without trimming.
	 */
	public String[] getReadings()
	{
		// Get the list of readings for this type of devotional
		String[] vReadings = null;
		String vReadingNames = normalizeName("DevotionalReadings");

		if (vReadingNames != null && vReadingNames.length() > 0)
			{vReadings = vReadingNames.split("[,]");}

		// The fallback guarantees at least one entry, so callers can index and count readings
		// without a null check.
		if (vReadings == null)
			{vReadings = new String[] { "Reading 1" };}

		return vReadings;
	}

	/**
	 * Returns the parsed DevotionalStartDate, or now when the property is missing or unparseable.
	 */
	public Date getStartDate()
	{
		String vStartString = normalizeName("DevotionalStartDate");

		Date vStartDate;
		if (vStartString == null)
			{vStartDate = new Date();}
		else
		{
			SimpleDateFormat vDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
			try
			{
				vStartDate = vDateFormat.parse(vStartString);
			}
			catch (Exception e)
			{
				vStartDate = new Date();
			}
			Calendar vTemp = Calendar.getInstance();
			vTemp.setTime(vStartDate);
			// A start year under 2000 is moved to the current year, keeping its month, day and
			// time.
			if (vTemp.get(Calendar.YEAR) < 2000)
			{
				Calendar vTemp2 = Calendar.getInstance();
				vTemp2.setTime(new Date());
				vTemp.set(Calendar.YEAR, vTemp2.get(Calendar.YEAR));
				vStartDate = vTemp.getTime();
			}
		}

		return vStartDate;
	}

	/**
	 * Regroups the visited tokens by day: "Y:3:4:1,Y:3:4:2," becomes the key "Y:3:4" with the
	 * value "1,2,". Repeated tokens add their reading number again. An empty or missing list gives
	 * an empty map.
	 */
	public Map<String, String> getVisitedReadings()
	{
		Map<String, String> vReadings = new HashMap<String, String>();
		String vVisitedList = normalizeName("ReadingsVisited");

		if (vVisitedList != null && vVisitedList.length() > 0)
		{
			String[] vReadingItems = vVisitedList.split(",");
			for (String vReading : vReadingItems)
			{
				if (vReading.trim().length() > 0)
				{
					String[] vReadingItems2 = vReading.split(":");
					if (vReadingItems2.length > 0)
					{
						// The first three fields form the day key and the fourth is the reading
						// number appended with a trailing comma.
						String vDate = vReadingItems2[0] + ":" + vReadingItems2[1] + ":" + vReadingItems2[2];
						if (vReadings.get(vDate) == null)
							{vReadings.put(vDate, "");}

						String vDateString = vReadings.get(vDate);
						vReadings.put(vDate, vDateString + vReadingItems2[3] + ",");
					}
				}
			}
		}

		return vReadings;
	}

	/**
	 * After this, markReadingVisited writes without notifying anyone.
	 */
	public void releaseListener()
	{
		updateListener = null;
	}
}
